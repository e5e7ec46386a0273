/*
 * Responds to focus changes, choosing by mode: mode 0 handles the folder list's top cycle button,
 * and any other mode sets the sign-in error text to "..." whenever the watched view gains or loses
 * focus.
 */
package app.ui.listeners

import android.view.View
import com.dradario.relaxoplayer.R
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl
import com.dradario.relaxoplayer.ui.SignInActivity
import timber.log.Timber

class FocusChangeListener(private val mode: Int, private val target: Any) :
    View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                (target as FolderListWindowViewImpl).apply {
                    Timber.d("topCycleButton hasFocus$hasFocus")
                    // Gaining focus clears selectedKey and highlights the focused view; losing
                    // focus hides the surfist view inside topCycleLayout.
                    if (hasFocus) {
                        adapter.selectedKey = ""
                        hideProgressViews()
                        adapter.applySurfHighlight(view, false)
                    } else {
                        topCycleLayout.findViewById<View>(R.id.surfist).visibility = View.INVISIBLE
                    }
                }
            }

            else -> {
                (target as SignInActivity).apply {
                    errorMessage.text = "..."
                }
            }

        }
    }
}
