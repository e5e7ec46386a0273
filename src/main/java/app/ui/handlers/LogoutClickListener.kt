/*
 * On a dialog button press, logs the user out through the view model, clears the stored loggedIn
 * flag and switches the account screen's views to their signed-out layout.
 */
package app.ui.handlers

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.dradario.relaxoplayer.ui.AccountActivity

class LogoutClickListener(private val activity: AccountActivity) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val s = AccountActivity.TAG
        Toast.makeText(activity, "Logged out",
            Toast.LENGTH_SHORT).show()
        activity.mainViewModel.logout()
        activity.preferences?.edit()?.putBoolean("loggedIn", false)?.apply()
        activity.quickSignOutButton?.visibility = View.GONE
        activity.quickSignInButton?.visibility = View.VISIBLE
        activity.taglineView?.visibility = View.VISIBLE
        activity.keepLoginCheckBox?.visibility = View.GONE
        activity.userNameView?.visibility = View.GONE
        activity.joinButton?.isEnabled = true
        // INVISIBLE, unlike GONE, keeps the upgrade button's space in the layout so nearby views
        // do not shift.
        activity.upgradeProButton?.visibility = View.INVISIBLE

    }
}
