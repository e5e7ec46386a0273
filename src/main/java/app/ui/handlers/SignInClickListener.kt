/*
 * Handles clicks for the sign-in screen and for the folder list's cycle button, picking the action
 * by mode and casting target to the type that mode needs. Mode 0 builds a User from the email and
 * password fields and asks the view model to log in, mode 1 closes the sign-in screen, and any
 * other mode advances the adapter's surf slot and redraws the list.
 */
package app.ui.handlers

import android.util.Log
import android.view.View
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.folderlist.views.FolderListWindowViewImpl
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.ui.SignInActivity
import timber.log.Timber

class SignInClickListener(private val mode: Int, private val target: Any) :
    View.OnClickListener {

    override fun onClick(view: View) {

        when (mode) {
            0 ->
                (target as SignInActivity).apply {
                    Log.d(SignInActivity.TAG, "onSignIn, thejob null")
                    val inputEmail = emailField.text.toString()
                    val inputPassword = passwordField.text.toString()
                    Timber.e(
                        "loginStatus ${viewModel.loginStatus.value}")
                    viewModel.login(User(inputEmail, inputPassword))
                    Timber.e(
                        "loginStatus ${viewModel.loginStatus.value}")
                }
            1 -> {
                (target as SignInActivity).apply {
                    Log.d(SignInActivity.TAG, "onCancel")
                    finish()
                }
            }
            else -> {
                (target as FolderListWindowViewImpl).apply {

                    Timber.d("cycle requested, $view")

                    val x = movementButtonListener
                    // step through the four surf slots; in cycle mode 1 only slots 0 and 3 are used
                    if (x.playerActivity.prefs.cycleMode != 1) {
                        // lastSurfSlot keeps the slot from before the step. Normally the slot goes
                        // 0, 1, 2, 3, and then 3 becomes (3+1) % 4 = 0.
                        adapter.lastSurfSlot = adapter.surfSlot
                        adapter.surfSlot = (adapter.lastSurfSlot + 1) % 4
                    } else {
                        adapter.lastSurfSlot = adapter.surfSlot
                        adapter.surfSlot = adapter.lastSurfSlot + 1
                        adapter.surfSlot %= 4
                        // In cycle mode 1, a step from 0 gives 1, which is raised to 3; a step
                        // from 3 gives 4 % 4 = 0, which stays, so the slot alternates between 0
                        // and 3.
                        if (adapter.surfSlot > 0) {
                            adapter.surfSlot = 3
                        }
                    }
                    PlayerActivity.movementMenu.refresh()
                    // Clearing selectedKey and calling notifyDataSetChanged last makes the adapter
                    // rebind every row under the new slot.
                    adapter.selectedKey = "" //reset
                    this.hideProgressViews()
                    adapter.applySurfHighlight(view, false)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
