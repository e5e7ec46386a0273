/*
 * Handles clicks on the register screen, picking one of five actions by mode: close the screen,
 * reopen it in full form, show a QR code, make up a random username, or validate the form and
 * submit a registration. The submit path runs two passes of checks: a first pass that sets okForm
 * and an error text, then a second pass over the field values that decides whether the view
 * model's register call is made. Errors are shown in the activity's messageError view, and focus
 * moves to the field at fault.
 */
package app.ui.handlers

import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.View
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.ui.RegisterActivity
import timber.log.Timber
import java.util.Random
import java.util.UUID

class RegisterClickListener(private val activity: RegisterActivity, private val mode: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val s = RegisterActivity.TAG
                Log.d(RegisterActivity.TAG, "onSendWeblinkToPhone")
                activity.finish()
            }
            1 -> {
                val s = RegisterActivity.TAG
                val appContext = activity.applicationContext
                Log.d(RegisterActivity.TAG, "onOpenNormalRegister")
                // Mode 1 starts a new RegisterActivity with fullBlown set to true and then
                // finishes this instance, so only the new one stays on the back stack.
                activity.startActivity(Intent(activity,  RegisterActivity::class.java)
                    .putExtra("fullBlown", true))
                activity.finish()
            }
            2 -> {
                val s = RegisterActivity.TAG
                activity.showQrCode()
            }
            3 -> {
                val s = RegisterActivity.TAG
                Log.d(RegisterActivity.TAG, "onRegenUsername")
                // Does nothing when userNameInput is null.
                activity.userNameInput?.let { usernameField ->
                    val adjectives = listOf(
                        "star", "epic", "swift", "bold", "fast", "sharp",
                        "clever", "golden", "stellar", "rocky", "sunny", "happy", "wild", "free", "crazy",
                        "lucky"
                    )
                    val nouns = listOf(
                        "lion", "tiger", "bear", "wolf", "fox", "hawk",
                        "eagle", "dragon", "monkey", "kite", "anteater", "goat", "robot", "deer", "pirate"
                    )
                    val random = Random()
                    // A name is an adjective, a noun and the digits of a random fraction: swift,
                    // fox and 0.7384 give swiftfox7384. With 16 adjectives and 15 nouns there are
                    // 240 word pairs.
                    val adjective = adjectives[random.nextInt(adjectives.size)]
                    val noun = nouns[random.nextInt(nouns.size)]
                    val suffix = random.nextDouble()
                    // drop the leading "0." of the random fraction
                    usernameField.setText(
                        "$adjective$noun${suffix.toString().drop(2)}"
                    )
                }
            }
            else -> {
                val s = RegisterActivity.TAG
                Log.d(s, "onRegister")
                Log.d(s, "validateAll")
                // First pass: the password length is checked against minPasswordLength before
                // anything else, then an email without @ is refused, then an empty name together
                // with an empty email is refused. Only when all three pass is okForm true, and an
                // empty email is accepted when a username is given.
                val okForm =
                    if (activity.passwordInput.text.toString().length >= activity.minPasswordLength) {
                        if (activity.emailInput.text.toString().isNotEmpty() && !(activity.emailInput.text.toString().contains("@"))) {
                            activity.messageError.text =
                                "Enter a valid email in email field or use username only"
                            activity.messageError.visibility = View.VISIBLE
                            activity.emailInput.requestFocus()
                            false
                        } else if (activity.emailInput.text.toString().isEmpty() && activity.userNameInput.text.toString().isEmpty()) {
                            activity.messageError.text = "Enter a username/email"
                            activity.userNameInput?.requestFocus()
                            activity.messageError.visibility = View.VISIBLE
                            false
                        }else {
                            activity.messageError.text = "Form appears valid, ready to transmit"
                            true
                        }
                    } else {
                        activity.messageError.text = "Insufficient password requirement"
                            activity.passwordInput.requestFocus()
                        activity.messageError.visibility = View.VISIBLE
                        false
                    }
                // On failure the branch's specific message is overwritten by this general one,
                // because this assignment runs after it.
                if (!okForm) {
                    activity.messageError.visibility = View.VISIBLE
                    activity.messageError.text = "Please complete the form to signup"
                    Log.d(s, "invalid")
                } else {
                    val uuid = UUID.randomUUID().toString()
                    // Reads the device's Settings.Secure value under the key android_id and passes
                    // it as the last RegisterUser argument.
                    val fp = Settings.Secure.getString(
                        activity.applicationContext.contentResolver,
                        "android_id"
                    )
                    val email = activity.emailInput?.text?.toString() ?: ""
                    val username = activity.userNameInput?.text?.toString() ?: ""
                    val password = activity.passwordInput?.text?.toString() ?: ""
                    val fullname = activity.fullNameInput?.text?.toString() ?: ""
                    val isLicensed = activity.acceptTermsCheckBox.isChecked
                    // Second pass over the read values: a missing name and email, then a password
                    // shorter than 4 characters, then an unticked terms box each stop the submit
                    // with their own message, checked in that order.
                    if (username.isEmpty() && email.isEmpty()) {
                        activity.userNameInput?.requestFocus()
                        activity.messageError.visibility = View.VISIBLE
                        activity.messageError.text = "Enter either username or email"
                    } else if (password.isEmpty() || password.length < 4) {
                        activity.passwordInput?.requestFocus()
                        activity.messageError.visibility = View.VISIBLE
                        activity.messageError.text =
                            "Enter a valid password"
                    } else if (!isLicensed) {
                        activity.acceptTermsCheckBox?.requestFocus()
                        activity.messageError.visibility = View.VISIBLE
                        activity.messageError.text = "Accept Terms"
                    } else if (isLicensed && password.isNotEmpty() && (username.isNotEmpty() || email.isNotEmpty())) {
                        // registerStatus is logged just before and just after register, to show
                        // its value on each side of the call.
                        Timber.e(
                            "registerStatus ${activity.mainViewModel.registerStatus.value}")
                        activity.mainViewModel.register(
                            RegisterUser(
                                fullname,
                                username,
                                password,
                                email,
                                false,
                                fp
                            )
                        )
                        Timber.e(
                            "registerStatus ${activity.mainViewModel.registerStatus.value}")
                    } else {
                        activity.messageError.visibility = View.VISIBLE
                        activity.messageError.text =
                            "Something wrong with form input"
                    }
                }
            }
        }

    }
}
