/*
 * Routes a click on an account screen control to one action chosen by the what code fixed at
 * construction: 0 starts sign-in, 1 asks to confirm logout, 2 opens registration, and any other
 * value opens the upgrade page through the activity.
 */
package com.dradario.relaxoplayer.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.ui.handlers.LogoutClickListener
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class AccountClickListener(val activity: AccountActivity, val what: Int) :
    View.OnClickListener {



    override fun onClick(v: View?) {
        when(what) {
            0 -> {
                Timber.d("sign in clicked")
                val startIntent = Intent(activity, SignInActivity::class.java)
                startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Going through activityLauncher lets AccountActivity receive the sign-in result
                // in its registered callback, unlike the registration screen, which is started
                // with no result.
                activity.activityLauncher.launch(startIntent)
            }
            1 -> {
                Timber.d("sign out clicked")

                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Confirm Logout")
                builder.setMessage("Are you sure you want to log out?")
                builder.setPositiveButton("YES", LogoutClickListener(activity))
                // No passes a null listener, so it only dismisses the dialog.
                builder.setNegativeButton("No", null)

                val dialog: AlertDialog = builder.create()
                dialog.show()

            }
            2 -> {
                Timber.d("join clicked")
                val signupIntent = Intent(activity, RegisterActivity::class.java)
                signupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(signupIntent)
            }
            else -> {
                runBlocking {
                    activity.openUpgradePage("https://media.example/upgrade")
                }
            }
        }
    }

}
