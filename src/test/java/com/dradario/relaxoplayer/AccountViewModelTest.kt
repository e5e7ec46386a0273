package com.dradario.relaxoplayer

import accountserver.AccountServer
import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.local.LocalService
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import kotlinx.coroutines.flow.first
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Account jobs through MainViewModel as Hilt builds it, against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class AccountViewModelTest {
    private lateinit var server: AccountServer
    private lateinit var app: TreePlayer
    private lateinit var singleton: `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`

    @Before
    fun setUp() {
        server = AccountServer().start()
        app = RuntimeEnvironment.getApplication() as TreePlayer
        pointAppAt(app, server)
        singleton = app.generatedComponent() as `DaggerTreePlayer_HiltComponents_SingletonC$SingletonCImpl`
    }

    @After
    fun tearDown() = server.stop()

    internal fun newViewModel(): MainViewModel {
        val retained = `DaggerTreePlayer_HiltComponents_SingletonC$ActivityRetainedCImpl`(singleton)
        val component = `DaggerTreePlayer_HiltComponents_SingletonC$ViewModelCBuilder`(singleton, retained)
            .savedStateHandle(SavedStateHandle()).viewModelLifecycle(RetainedLifecycleImpl()).build()
        val map = (component as HiltViewModelFactory.ViewModelFactoriesEntryPoint).hiltViewModelMap
        return map[MainViewModel::class.java]!!.get() as MainViewModel
    }

    private val localService: LocalService get() = singleton.localServiceProvider.get()

    internal fun register(vm: MainViewModel, username: String, password: String) {
        vm.register(RegisterUser("Ann Example", username, password, "$username@example.org", false, "device"))
        awaitUntil { vm.registerStatus.value is RegisterStatus.Success || vm.registerStatus.value is RegisterStatus.Failure }
    }

    @Test
    fun newUserRegistersAndIsSignedIn() {
        val vm = newViewModel()
        register(vm, "ann", "secret1")

        assertEquals(RegisterStatus.Success("Registration successful"), vm.registerStatus.value)
        assertNotNull(server.account("ann"))
        assertTrue(runBlocking { localService.getBearerToken() }!!.isNotEmpty())
        // a later screen loads the stored user and finds them signed in
        val next = newViewModel()
        next.loadUser()
        awaitUntil { next.keepLoginStatus.value !is LoginStatus.Idle }
        assertEquals("ann", (next.keepLoginStatus.value as LoginStatus.Success).token)
    }

    @Test
    fun logoutSignsOut() {
        val vm = newViewModel()
        register(vm, "bob", "secret2")
        vm.logout()
        awaitUntil { !runBlocking { localService.getLoggedIn() } }

        assertEquals("", runBlocking { localService.getBearerToken() })
        vm.loadUser()
        awaitUntil { vm.keepLoginStatus.value is LoginStatus.Failure }
    }

    @Test
    fun signInWithRightPasswordWorksAndWrongOneFails() {
        register(newViewModel(), "cat", "secret3")
        newViewModel().logout()
        awaitUntil { !runBlocking { localService.getLoggedIn() } }

        val wrong = newViewModel()
        wrong.login(User("cat@example.org", "nope"))
        awaitUntil { wrong.loginStatus.value is LoginStatus.Failure }
        val error = (wrong.loginStatus.value as LoginStatus.Failure).error
        assertTrue(error.message, error.message!!.contains("wrong email or password"))
        assertFalse(runBlocking { localService.getLoggedIn() })

        val right = newViewModel()
        right.login(User("cat@example.org", "secret3"))
        awaitUntil { right.loginStatus.value !is LoginStatus.Loading && right.loginStatus.value !is LoginStatus.Idle }
        assertEquals("Login successful", (right.loginStatus.value as LoginStatus.Success).token)
        assertTrue(runBlocking { localService.getLoggedIn() })
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndTheCallRetried() {
        val vm = newViewModel()
        register(vm, "dan", "secret4")
        val oldBearer = runBlocking { localService.getBearerToken() }
        server.expireAccessTokens()

        // the keep-login call: 401 with the old token, refresh on app/refresh, then the retry
        val reachable = runBlocking { vm.getUserUseCase.sendRefreshAhead().first() }

        assertTrue(reachable)
        val newBearer = runBlocking { localService.getBearerToken() }
        assertNotEquals(oldBearer, newBearer)
        assertTrue(runBlocking { localService.getLoggedIn() })
    }

    @Test
    fun channelNameTriggerAsksTheServerWithTheUsersToken() {
        val vm = newViewModel()
        register(vm, "eve", "secret5")

        assertEquals("Channel 7", vm.triggerAuthPeloton("Channel 7"))
    }

    companion object {
        fun pointAppAt(context: Context, server: AccountServer) {
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("api_server_ip", server.baseUrl).commit()
        }

        /** Runs the main looper until the condition holds (10 s at most). */
        fun awaitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
