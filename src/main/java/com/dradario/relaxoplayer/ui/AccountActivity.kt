/*
 * Shows an account screen with sign-in state, an upgrade button and ad-block statistics. onCreate
 * reads the "paidUp" and "remainLoggedIn" flags from the default shared preferences and wires
 * listeners to the buttons, stats view and checkbox. It then collects the view model's
 * keepLoginStatus flow, which switches the sign-in, sign-out, join and tagline controls and writes
 * "loggedIn" back to preferences. onStart asks the actor in PlayerActivity.primaryActorPid for a
 * TransitionSummaryTotal to fill the stats views, then calls loadUser, whose result comes back
 * through that same flow.
 */
package com.dradario.relaxoplayer.ui

import actor.proto.java.Actors
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import app.ui.handlers.CheckedChangeListener
import app.ui.handlers.TouchListener
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.util.UnstableApi
import androidx.preference.PreferenceManager
import com.dradario.relaxoplayer.BuildConfig
import com.dradario.relaxoplayer.MainViewModel
import com.dradario.relaxoplayer.PlayerActivity
import com.dradario.relaxoplayer.R
import com.dradario.relaxoplayer.actors.JustAdData
import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.TransitionSummaryTotal
import dagger.hilt.android.AndroidEntryPoint
import java.time.Duration
import kotlinx.coroutines.launch
import timber.log.Timber

@UnstableApi @AndroidEntryPoint
class AccountActivity : Hilt_AccountActivity() {

  companion object {

    val TAG = AccountActivity::class.simpleName

  }

  private var counter: Int = 0
  /**
   * Assigned in onCreate and null until then, so every read goes through safe calls and falls back
   * to its default.
   */
  var preferences: SharedPreferences? = null
  // Taps on the stats and toggles of the keep-login box; the seventh unlocks the dev settings.
  var secretTapCount: Int = 0
 
  /**
   * The viewModels delegate scopes the view model to this activity and creates it on first access.
   */
  val mainViewModel by viewModels<MainViewModel>()

  /**
   * Each lookup must first be read after setContentView in onCreate, because lazy keeps whatever
   * the first findViewById returns.
   */
  val taglineView: TextView? by lazy { findViewById(R.id.tagline) }
  val userNameView: TextView? by lazy { findViewById(R.id.user_name) }
  val quickSignInButton: Button? by lazy { findViewById(R.id.quick_sign_in) }
  val quickSignOutButton: Button? by lazy { findViewById(R.id.quick_sign_out) }
  val upgradeProButton: Button? by lazy { findViewById(R.id.quick_pro) }
  val joinButton: Button? by lazy { findViewById(R.id.quick_join) }
  val keepLoginCheckBox: CheckBox? by lazy { findViewById(R.id.keepLogin) }
  private val starCountView: TextView? by lazy { findViewById(R.id.voteCount) }
  private val minutesTodayView: TextView? by lazy { findViewById(R.id.minutes_today) }
  private val minutesAvgView: TextView? by lazy { findViewById(R.id.minutes_avg) }
  private val recordDayView: TextView? by lazy { findViewById(R.id.record_day) }
  private val ratingBarView: RatingBar? by lazy { findViewById(R.id.ratingBar) }

  init {
    // registered without keeping the launcher
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
  }

  /**
   * Registered as a field initializer so it exists before the activity is created; it calls
   * loadUser whatever the result code, refreshing the user after any launched activity returns.
   */
  val activityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      mainViewModel.loadUser()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    Log.d(TAG, "onCreate")

    // The flag is added before super.onCreate and setContentView so the window is fullscreen from
    // its first layout; onDestroy clears it.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    super.onCreate(savedInstanceState)

    setContentView(R.layout.full_account_menu)

    preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

    val prefPaidUpStatus = preferences?.getBoolean("paidUp", false)
    val prefRemainLoggedInStatus = preferences?.getBoolean("remainLoggedIn", false) ?: false

    // The flag is a nullable Boolean, so the button shows when the key is absent or false.
    if (prefPaidUpStatus != true) {
      upgradeProButton?.visibility = View.VISIBLE
    }

    counter = 0
    // Restored before the listener is attached below, so this restore does not fire it.
    keepLoginCheckBox?.isChecked = prefRemainLoggedInStatus

    starCountView?.setOnTouchListener(TouchListener(this, 0))

    keepLoginCheckBox?.setOnCheckedChangeListener(CheckedChangeListener(this, 0))

    // The integer tells the shared listener class which of the three buttons was pressed.
    quickSignInButton?.setOnClickListener(AccountClickListener(this, 0))

    quickSignOutButton?.setOnClickListener(AccountClickListener(this, 1))

    joinButton?.setOnClickListener(AccountClickListener(this, 2))

    upgradeProButton?.setOnClickListener {
      // openUpgradePage suspends while it fetches the token, so it runs in lifecycleScope and is
      // cancelled with the activity.
      lifecycleScope.launch {
        openUpgradePage("${BuildConfig.FRONTENDBASEURL}/myfeedback")
      }
    }

    lifecycleScope.launch {
      // The collection runs for as long as the activity exists, stopped or not, and each emission
      // redraws the controls.
      mainViewModel.keepLoginStatus.collect {
        Timber.d("statusixing mola")
        if (it is LoginStatus.Success) {
          Timber.d("success of getuser, not a typo")
          userNameView?.text = "You are Logged in as: \n ${it.token}"
          preferences?.edit()?.putBoolean("loggedIn", true)?.apply()
          quickSignInButton?.visibility = View.GONE
          quickSignOutButton?.visibility = View.VISIBLE
          joinButton?.isEnabled = false
          taglineView?.visibility = View.GONE
          userNameView?.visibility = View.VISIBLE
          keepLoginCheckBox?.visibility = View.VISIBLE
          if (keepLoginCheckBox!!.isChecked) {
            mainViewModel.keepLogin()
          }
          // refresh money situation
          val prefPaidUpStatusAfterLogin = preferences?.getBoolean("paidUp", false)
          Timber.d("prefPaidUpStatusAfterLogin " + prefPaidUpStatusAfterLogin.toString())
          if (prefPaidUpStatusAfterLogin == true) {
            upgradeProButton?.visibility = View.INVISIBLE
          } else {
            upgradeProButton?.visibility = View.VISIBLE
          }
          Toast.makeText(applicationContext, "You are logged in", Toast.LENGTH_SHORT).show()
        } else {
          // Every status other than Success is shown as logged out.
          Timber.d("non-success of getuser " + it.toString())
          preferences?.edit()?.putBoolean("loggedIn", false)?.apply()
          quickSignOutButton?.visibility = View.GONE
          quickSignInButton?.visibility = View.VISIBLE
          joinButton?.isEnabled = true
          taglineView?.visibility = View.VISIBLE
          userNameView?.visibility = View.GONE
          keepLoginCheckBox?.visibility = View.GONE
          upgradeProButton?.visibility = View.INVISIBLE
        }
      }
    }

  }

  // opens the page in the browser with the user's bearer token as header
  suspend fun openUpgradePage(url: String) {
        val token = mainViewModel.getUserBearerToken()
        Timber.d("breakout of app using Bearer token")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val extra = Bundle()
        // Browser.EXTRA_HEADERS carries a bundle mapping header names to values, here
        // "Authorization" to "Bearer " plus the token.
        extra.putString("Authorization", "Bearer $token")
        intent.putExtra(Browser.EXTRA_HEADERS, extra)
        Timber.d("intent: $intent")
        startActivity(intent)
  }

  override fun onDestroy() {
    super.onDestroy()
    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }

  override fun onResume() {
    Timber.d("onResume")
    super.onResume()

  }

  override fun onStart() {
    Timber.d("onStart")

    try {

      val statsFetcher = PlayerActivity.primaryActorPid

      // With no actor, the stats views keep their layout values.
      if (statsFetcher != null) {
        val myData = JustAdData()
        // get() waits up to 1250 ms for the reply; a timeout or failed request throws and is
        // caught below, leaving the stats unchanged.
        val adblockData = Actors.requestAwait<TransitionSummaryTotal>(statsFetcher, myData, Duration.ofMillis(1250)).get() as TransitionSummaryTotal?

        Timber.d("adblockData " + adblockData)

        if (adblockData != null) {
          // For example, autoCount 3 and manualCount 1 give "3 of 4 auto blocked for you" and a
          // rating of 0.75.
          starCountView?.text = adblockData.autoCount.toString() + " of " + (adblockData.autoCount + adblockData.manualCount).toString() + " auto blocked for you"
          ratingBarView?.rating = adblockData.autoCount.toFloat() / (adblockData.autoCount + adblockData.manualCount).toFloat()
          minutesTodayView?.text = adblockData.minsToday.toString()
          minutesAvgView?.text = "--"
          recordDayView?.text = preferences?.getInt("bestSessionBlockedTotal", 0).toString()
        }

      }

    } catch (e: Exception) { e.printStackTrace() }


    // Unlike the restore in onCreate, this runs after the listener is attached, so a changed value
    // fires it.
    val prefRemainLoggedInStatusOnStarting = preferences?.getBoolean("remainLoggedIn", false) ?: false
    keepLoginCheckBox?.isChecked = prefRemainLoggedInStatusOnStarting

    // refresh money situation
    val prefPaidUpStatusAfterLogin = preferences?.getBoolean("paidUp", false)
    if (prefPaidUpStatusAfterLogin == true) {
      upgradeProButton?.visibility = View.INVISIBLE
    } else {
      upgradeProButton?.visibility = View.INVISIBLE
    }

    super.onStart()

    // Called after super.onStart; the loaded user reaches the screen through the keepLoginStatus
    // collector started in onCreate.
    mainViewModel.loadUser()
  }

}
