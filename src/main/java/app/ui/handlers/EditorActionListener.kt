/*
 * Handles keyboard action keys in the register form: Next hides the keyboard, and Done also moves
 * focus to the terms checkbox.
 */
package app.ui.handlers

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.dradario.relaxoplayer.ui.RegisterActivity

class EditorActionListener (private val activity: RegisterActivity) :
    TextView.OnEditorActionListener {

    override fun onEditorAction(textView: TextView, actionId: Int, event1: KeyEvent?): Boolean {
        val s = RegisterActivity.TAG
        when (actionId) {
            EditorInfo.IME_ACTION_NEXT -> {
                activity.apply {
                    hideKeyboard()
                }
            }
            EditorInfo.IME_ACTION_DONE -> {
               activity.hideKeyboard()
               activity.acceptTermsCheckBox.requestFocus()


                // Returning true marks Done as handled; Next and other actions return false, so
                // the TextView's default handling still runs.
                return true
            }
        }
        return false
    }
}
