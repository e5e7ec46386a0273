/*
 * Reacts to a checkbox or chip changing state, choosing what to do by the mode number given at
 * construction and casting the stored owner to the type that mode expects. Mode 0 updates account
 * preferences, mode 1 enables or disables the register button, and any other mode only logs.
 */
package app.ui.handlers

import android.view.KeyEvent
import android.widget.CompoundButton
import android.widget.Toast
import com.dradario.relaxoplayer.ui.AccountActivity
import com.dradario.relaxoplayer.ui.RegisterActivity
import com.google.android.material.chip.Chip
import timber.log.Timber

class CheckedChangeListener(private val owner: KeyEvent.Callback, private val mode: Int) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {

        // Each branch casts owner with as, so a mode paired with the wrong owner type throws
        // ClassCastException as soon as the box is toggled.
        when (mode) {
            0 -> {
                val s = AccountActivity.TAG
                val m = owner as AccountActivity
                m.apply {
                    // The count rises on every toggle, checked or unchecked, so the unlock fires
                    // on the seventh change and not again later, because the test is for exactly
                    // 7.
                    secretTapCount++
                    if (secretTapCount == 7) {
                        preferences?.edit()?.putBoolean("easterEgg", true)?.apply()
                        Toast.makeText(
                            applicationContext, "You unlocked secret dev mode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                Timber.d("keepLoginBtn clicked")
                // The stored remainLoggedIn flag mirrors the box's new state; when preferences is
                // null, nothing is saved.
                if (isChecked) {

                    m.apply {
                        preferences?.edit()?.putBoolean("remainLoggedIn", true)?.apply()
                    }

                } else {
                    m.apply {
                        preferences?.edit()?.putBoolean("remainLoggedIn", false)?.apply()
                    }


                }

            }

            1 -> {

                val s = RegisterActivity.TAG
                (owner as RegisterActivity).apply {
                    if (isChecked) {
                        registerButton.apply {
                            this.alpha = 1.0f
                            this.isEnabled = true
                        }
                    } else {
                        registerButton.apply {
                            this.alpha = 0.5f
                            this.isEnabled = false
                        }
                    }
                }
            }
            else ->
                (owner as Chip).apply {

                    // The Chip's own (private) listeners hear of this change from the Chip itself.
                    Timber.d("chip ${button.id} checked $isChecked")
                }

        }

    }
}
