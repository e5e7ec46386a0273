/*
 * Shows a sign-in form and reacts to the login progress published by MainViewModel. onCreate
 * inflates the layout and gives the sign-in and cancel buttons SignInClickListener instances that
 * receive this activity. Each onStart prefills the email field, preferring the view model's user
 * over the last username kept by LocalService. It also restarts a collector of loginStatus that
 * writes each state into the message view. On Success it stores the keep-logged-in choice under
 * remainLoggedIn in the default shared preferences and finishes.
 */
package com.dradario.relaxoplayer.ui

import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.dradario.relaxoplayer.MainViewModel
import com.dradario.relaxoplayer.R
import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.local.LocalService
import dagger.hilt.android.AndroidEntryPoint
import app.ui.handlers.SignInClickListener
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui.listeners.FocusChangeListener
import timber.log.Timber

@AndroidEntryPoint
class SignInActivity : Hilt_SignInActivity() {

    companion object {
        val TAG : String = SignInActivity::class.java.simpleName
    }

    val viewModel: MainViewModel by viewModels()

    /**
     * Returns the same instance as viewModel, which the viewModels() delegate creates on first
     * access and scopes to this activity.
     */
    val getViewModel: MainViewModel
        get() = viewModel

    /**
     * Each view is looked up once on first access and then cached, so none of these may be read
     * before setContentView runs in onCreate.
     */
    val emailField : EditText by lazy { findViewById(R.id.login_email) }
    val passwordField : EditText by lazy { findViewById(R.id.login_password) }
    val signInButton : Button by lazy { findViewById(R.id.login_btn) }
    val cancelButton : Button by lazy { findViewById(R.id.cancel_btn) }
    val errorMessage : TextView by lazy { findViewById(R.id.error_message) }
    val showPassButton : Button by lazy { findViewById(R.id.show_pass_btn) }
    val keepLoginCheckBox : CheckBox by lazy { findViewById(R.id.keepLoginSignIn) }

    @Inject
    lateinit var localService: LocalService

    /**
     * Holds the current loginStatus collector so the next onStart can cancel it before starting
     * another; without that, every restart would add a collector and each status would be handled
     * several times.
     */
    private var loginStatusJob: Job? = null
    val setErrorMessage: TextView
        get() = errorMessage

    /**
     * Toggles the password between masked and plain text, with the button fully opaque while the
     * text is visible and at half alpha while it is masked. Only the shared
     * PasswordTransformationMethod instance counts as masked, so any other method, or none, is
     * treated as visible and the next click masks it.
     */
    fun ShowHidePass(view: View) {
        if ( view.getId() == R.id.show_pass_btn ) {
            if(passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                showPassButton.alpha = 1.0f
                passwordField.transformationMethod = HideReturnsTransformationMethod.getInstance();
            } else {
                showPassButton.alpha = 0.5f
                passwordField.transformationMethod = PasswordTransformationMethod.getInstance();
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_user_sign_in)

        // The integer codes are read by the listener classes, so any change here must match what
        // those classes expect for each code.
        signInButton.setOnClickListener(SignInClickListener(0, this))
        signInButton.setOnFocusChangeListener(FocusChangeListener(1, this))
        cancelButton.setOnClickListener(SignInClickListener(1, this))

        // Shows the keyboard when the window gains focus and pans the content instead of resizing
        // it, keeping the focused field above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onStart() {
        Timber.d("onStart")

        // This value is read before the coroutines start, so the prefill below uses the user as of
        // this start.
        val k = getViewModel.getUserSimple()

            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

            // Both coroutines belong to lifecycleScope, which cancels them only when the activity
            // is destroyed, not on stop; the status collector of an earlier start is cancelled below.
            lifecycleScope.launch {

                with(localService) {
                    val lastKnownUsername = getLastUsername()
                    Timber.d("lastKnownUsername $lastKnownUsername")

                    // A non-empty view model user wins. Otherwise the stored name fills the field
                    // unless it is empty or starts with guest_, so guest_42 leaves the field
                    // unchanged; a null name passes both checks.
                    if (k != "") {
                        emailField.setText(k)
                    } else if (lastKnownUsername != "" && lastKnownUsername?.startsWith("guest_") != true) {
                        emailField.setText(lastKnownUsername)
                    }
                }
            }
            loginStatusJob?.cancel()
            loginStatusJob = lifecycleScope.launch {
                Timber.d("started as " + getViewModel.keepLoginStatus.value)


                getViewModel.loginStatus.collect { status ->
                    Timber.d("statusixing")


                    when (status) {
                        is LoginStatus.Idle -> {
                            setErrorMessage.visibility = View.VISIBLE
                            setErrorMessage.text = ""
                        }
                        is LoginStatus.Loading -> {
                            // Show loading indicator
                            setErrorMessage.visibility = View.VISIBLE
                            setErrorMessage.text = "attempting connection to server, please wait"
                        }
                        is LoginStatus.Success -> {
                            setErrorMessage.visibility = View.VISIBLE

                            Timber.d("logged in as " + status.token)
                            setErrorMessage.text = "success!"
                            // The flag is written on every success, so an unchecked box overwrites
                            // an earlier true. apply updates the in-memory preferences at once and
                            // writes to disk in the background, before finish closes the screen.
                            if (keepLoginCheckBox?.isChecked == true) {
                                preferences?.edit()?.putBoolean("remainLoggedIn", true)?.apply()
                            } else {
                                preferences?.edit()?.putBoolean("remainLoggedIn", false)?.apply()
                            }
                            finish()
                        }
                        is LoginStatus.Failure -> {

                            // Handle failure (show error message)
                            setErrorMessage.visibility = View.VISIBLE
                            // localizedMessage can be null, in which case the template shows
                            // "Login failed: null".
                            setErrorMessage.text =
                                "Login failed: ${status.error.localizedMessage}"
                        }

                        else -> {
                            // Catches any LoginStatus subtype that the four branches above do not
                            // name.
                            Timber.e("else mmmofo")
                            setErrorMessage.visibility = View.VISIBLE
                            setErrorMessage.text = "something failed"

                        }
                    }
                }
            }

        super.onStart()
    }

}
