package com.dradario.relaxoplayer

import accountserver.AccountServer
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.dradario.relaxoplayer.AccountViewModelTest.Companion.awaitUntil
import com.dradario.relaxoplayer.AccountViewModelTest.Companion.pointAppAt
import com.dradario.relaxoplayer.local.LocalService
import com.dradario.relaxoplayer.ui.AccountActivity
import com.dradario.relaxoplayer.ui.RegisterActivity
import com.dradario.relaxoplayer.ui.SignInActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account screens as a user drives them, against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AccountActivitiesTest {
    private lateinit var server: AccountServer
    private lateinit var app: TreePlayer

    @Before
    fun setUp() {
        server = AccountServer().start()
        app = RuntimeEnvironment.getApplication() as TreePlayer
        pointAppAt(app, server)
        PlayerActivity.keepScreenAliveWhenWaiting = false
    }

    @After
    fun tearDown() = server.stop()

    private val localService: LocalService
        get() = (app.generatedComponent() as `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`).localServiceProvider.get()

    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)).setup().get()

    private fun registerThroughTheForm(username: String, password: String): RegisterActivity {
        val activity = start(RegisterActivity::class.java)
        activity.findViewById<EditText>(R.id.full_name).setText("Ann Example")
        activity.findViewById<EditText>(R.id.user_name).setText(username)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<EditText>(R.id.email).setText("$username@example.org")
        val register = activity.findViewById<Button>(R.id.registerButton)
        assertFalse(register.isEnabled)
        activity.findViewById<CheckBox>(R.id.acceptTerms2).isChecked = true
        register.performClick()
        awaitUntil { activity.isFinishing }
        return activity
    }

    private fun signIn(email: String, password: String): SignInActivity {
        val activity = start(SignInActivity::class.java)
        activity.findViewById<EditText>(R.id.login_email).setText(email)
        activity.findViewById<EditText>(R.id.login_password).setText(password)
        activity.findViewById<Button>(R.id.login_btn).performClick()
        return activity
    }

    @Test
    fun newUserRegistersThroughTheFullForm() {
        registerThroughTheForm("ann", "Secret1!")

        assertNotNull(server.account("ann"))
        assertTrue(runBlocking { localService.getLoggedIn() })
    }

    @Test
    fun basicFormDrawsAQrCode() {
        PlayerActivity.keepScreenAliveWhenWaiting = true
        val activity = start(RegisterActivity::class.java)
        val qr = activity.findViewById<ImageView>(R.id.qr_area)
        assertEquals(null, qr.drawable)

        activity.findViewById<View>(R.id.qrscanny).performClick()

        assertNotNull(qr.drawable)
    }

    @Test
    fun signedOutAccountButtonOpensTheAccountScreenAndItsSignIn() {
        val player = AppStarter.launch().get() as PlayerActivity
        player.accountButton.performClick()
        val opened = shadowOf(player).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, opened.component!!.className)
        val account = start(AccountActivity::class.java, opened)
        val signIn = account.findViewById<Button>(R.id.quick_sign_in)
        awaitUntil { signIn.visibility == View.VISIBLE }

        signIn.performClick()

        assertEquals(SignInActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
    }

    @Test
    fun accountScreenShowsTheUserAndLogOutSignsOut() {
        registerThroughTheForm("bob", "Secret2!")
        val account = start(AccountActivity::class.java)
        val userName = account.findViewById<TextView>(R.id.user_name)
        awaitUntil { userName.visibility == View.VISIBLE }
        assertTrue(userName.text.toString().contains("bob"))
        val signOut = account.findViewById<Button>(R.id.quick_sign_out)
        assertEquals(View.VISIBLE, signOut.visibility)

        signOut.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { !runBlocking { localService.getLoggedIn() } }

        assertEquals(View.GONE, signOut.visibility)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.quick_sign_in).visibility)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loggedIn", true))
    }

    @Test
    fun signInWithWrongPasswordShowsTheFailureAndWithTheRightOneFinishes() {
        registerThroughTheForm("cat", "Secret3!")
        runBlocking { localService.logout() }

        val wrong = signIn("cat@example.org", "nope")
        val message = wrong.findViewById<TextView>(R.id.error_message)
        awaitUntil { message.text.startsWith("Login failed") }
        assertTrue(message.text.toString(), message.text.contains("wrong email or password"))
        assertFalse(wrong.isFinishing)

        val right = signIn("cat@example.org", "Secret3!")
        awaitUntil { right.isFinishing }
        assertTrue(runBlocking { localService.getLoggedIn() })
    }

    @Test
    fun accountScreenKeepsTheLoginByRefreshingAnExpiredToken() {
        registerThroughTheForm("dan", "Secret4!")
        val oldBearer = runBlocking { localService.getBearerToken() }
        server.expireAccessTokens()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remainLoggedIn", true).commit()

        start(AccountActivity::class.java)

        awaitUntil { runBlocking { localService.getBearerToken() } != oldBearer }
        assertNotEquals("", runBlocking { localService.getBearerToken() })
        assertTrue(runBlocking { localService.getLoggedIn() })
    }
}
