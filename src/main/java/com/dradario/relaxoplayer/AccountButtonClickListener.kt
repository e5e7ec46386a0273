/*
 * Handles clicks on the two buttons of the quick account menu, with the integer type choosing the
 * behaviour. Type 0 stores loggedIn as true in the button's preferences, swaps the sign-in and
 * tagline views for sign-out and username, and opens the sign-in screen. Any other type closes the
 * account menu popup and opens the registration screen.
 */
package com.dradario.relaxoplayer

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.dradario.relaxoplayer.ui.RegisterActivity
import com.dradario.relaxoplayer.ui.SignInActivity
import timber.log.Timber

class AccountButtonClickListener(
    private val button: StyledQuickAccountMenuButton,
    private val context: Context,
    private val type: Int,
): View.OnClickListener {
    @Override
    override fun onClick(v: View?) {
        when(type) {
            0 -> {
                Timber.d( "sign in clicked")
                // The flag is written at click time, before the sign-in screen runs; the sign-out
                // branch of ViewClickHandler writes it back to false.
                button.preferences.edit().putBoolean("loggedIn", true).apply()
                button.signIn?.visibility = View.GONE
                button.signOut?.visibility = View.VISIBLE
                button.tagline?.visibility = View.GONE
                button.username?.visibility = View.VISIBLE
                val intent = Intent(context, SignInActivity::class.java)
                // The context may not be an Activity, and Android refuses to start an activity
                // from a non-Activity context unless this flag is set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK )
                ContextCompat.startActivity(context, intent, null)
            }
            else -> {
                Timber.d( "join clicked")
                button.accountMenuWindow?.dismiss()
                val intent = Intent(context, RegisterActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK )
                ContextCompat.startActivity(context, intent, null)
            }
        }
    }
}
