/*
 * Builds a focusable popup account menu from full_account_menu and wires up its sign-in, sign-out
 * and join buttons. Only the three-argument constructor builds the popup. The other two
 * constructors only load preferences, so every view field stays null. A loggedIn flag read from
 * preferences decides whether sign-in and the tagline or sign-out and the username are shown.
 * Clicks, focus changes and key presses on the buttons go to separate listener classes that are
 * given this view.
 */
package com.dradario.relaxoplayer

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerControlView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dradario.relaxoplayer.local.LocalService

@UnstableApi class StyledQuickAccountMenuButton : LinearLayout {
    /**
     * Every constructor assigns this. The three-argument constructor then replaces it with the
     * file named from the package name, and reads loggedIn from that file.
     */
    var preferences: SharedPreferences

    var accountMenuWindow: PopupWindow? = null
    var signIn: Button? = null
    var signOut: Button? = null
    var joinBtn: Button? = null
    var topRunnerContainer: LinearLayout? = null
    var accountTopPerfView: RecyclerView? = null
    var username: TextView? = null
    var tagline: TextView? = null

    /**
     * Set only through setControllerView.
     */
    var controller: PlayerControlView? = null
    var localService: LocalService? = null

    // No listener is stored; reads always give null
    var accountButtonListener: PlayerActivity.AccountButtonListener?
        get() = null
        set(value) {}

    constructor(context: Context) : super(context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
    }

    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context)

            // The popup starts with this view as its content and gets menuLayout below. Passing
            // true makes the popup focusable, so it receives key events.
            val window = PopupWindow(
                this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true
            )
            val menuLayout =
                LayoutInflater.from(context).inflate(R.layout.full_account_menu, null) as LinearLayout

            val accountTopPerfView = menuLayout.findViewById<RecyclerView>(R.id.quick_account_menu_listview)
            val sharedPreferences = context.getSharedPreferences(
                context.packageName + "_preferences", Context.MODE_PRIVATE
            )
            preferences = sharedPreferences
            val loggedIn =
                sharedPreferences.getBoolean("loggedIn", false)
            // The RecyclerView needs a vertical, non-reversed layout manager before it can lay out
            // any items.
            accountTopPerfView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            this.accountTopPerfView = accountTopPerfView

            window.contentView = menuLayout
            accountMenuWindow = window
            window.setOnDismissListener(AccountMenuDismissListener())

            topRunnerContainer = window.contentView.findViewById<LinearLayout>(R.id.quick_account_menu_toprunners_listview)
            username = window.contentView.findViewById<TextView>(R.id.user_name)
            tagline = window.contentView.findViewById<TextView>(R.id.tagline)

            // Because of ?.apply, a button missing from the layout leaves its field null, and
            // every later ?. call on it is skipped.
            signIn = (window.contentView.findViewById<Button>(R.id.quick_sign_in))?.apply {
                setOnClickListener(AccountButtonClickListener(
                    this@StyledQuickAccountMenuButton,
                    context,
                    0
                ))
            }

            // Unlike sign-in and join, sign-out is wired to ViewClickHandler instead of
            // AccountButtonClickListener.
            signOut = (window.contentView.findViewById<Button>(R.id.quick_sign_out))?.apply {
                setOnClickListener(
                    ViewClickHandler(
                        3,
                        this@StyledQuickAccountMenuButton
                    )
                )
            }

            joinBtn = (window.contentView.findViewById<Button>(R.id.quick_join))?.apply {
                setOnClickListener(AccountButtonClickListener(
                    this@StyledQuickAccountMenuButton,
                    context,
                    1
                ))
            }

            // All three buttons share this one FocusStateListener instance.
            val handler = FocusStateListener(this, 1)
            joinBtn?.onFocusChangeListener = handler
            signIn?.onFocusChangeListener = handler
            signOut?.onFocusChangeListener = handler

            // When logged in, sign-out and the username are shown. When logged out, sign-in and
            // the tagline are shown. The top-runner container is shown in both cases.
            if (loggedIn) {
                signIn?.visibility = View.GONE
                signOut?.visibility = View.VISIBLE
                tagline?.visibility = View.GONE
                username?.visibility = View.VISIBLE
            } else {
                signOut?.visibility = View.GONE
                signIn?.visibility = View.VISIBLE
                tagline?.visibility = View.VISIBLE
                username?.visibility = View.GONE
            }

            topRunnerContainer?.visibility = View.VISIBLE

            // Sign-in and sign-out share one key listener built with 0. Join gets its own listener
            // built with 1.
            val keyListener: View.OnKeyListener = AccountButtonKeyListener(this, 0)
            signIn?.setOnKeyListener(keyListener)
            signOut?.setOnKeyListener(keyListener)
            joinBtn?.setOnKeyListener(AccountButtonKeyListener(this, 1))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context)
    }

    fun setControllerView(pv: PlayerControlView) {
        controller = pv
    }

    fun setLoggedIn(loggedIn: Boolean) {
    }

    fun setListener(listener: PlayerActivity.AccountButtonListener) {
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
