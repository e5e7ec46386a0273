/*
 * Handles touches without consuming them, because onTouch returns false, so the touched view still
 * gets its normal touch handling. Mode 0 counts taps on the account screen toward unlocking a
 * stored easterEgg flag, and any other mode hides the register screen's keyboard on each touch
 * event.
 */
package app.ui.handlers

import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.dradario.relaxoplayer.ui.AccountActivity
import com.dradario.relaxoplayer.ui.RegisterActivity

class TouchListener<T : ComponentActivity>(private val activity: T, private val mode: Int) :
    View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {

        when (mode) {
            0 -> {
                (activity as AccountActivity).apply {
                    // This counts only the down event of each touch, so one tap counts once, and the unlock
                    // fires only when the count is exactly 7.
                    if (event.actionMasked == MotionEvent.ACTION_DOWN && ++secretTapCount == 7) {
                        preferences?.edit()?.putBoolean("easterEgg", true)?.apply()
                        Toast.makeText(
                            applicationContext, "You unlocked secret dev mode",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            else -> {
                (activity as RegisterActivity).apply {
                    // Runs for every touch event, including down, move and up, not just once per
                    // tap.
                    hideKeyboard()
                }
            }

        }

        return false
    }
}
