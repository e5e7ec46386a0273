/*
 * Connects the UI to login, registration, logout and user data by running the injected use cases
 * and exposing their results through four status flows, each starting at Idle. Each status has
 * three views over one backing MutableStateFlow: a read-only StateFlow, a mutable getter and, for
 * login and keep-login, a LiveData. Any value set through a mutable getter reaches all three.
 * Launched work runs in viewModelScope and ends when the view model is cleared. Some methods
 * instead block the caller with runBlocking, and suspending getters read only the first emitted
 * value, replacing null with an empty string, zero or an empty list.
 */
package com.dradario.relaxoplayer

import android.annotation.SuppressLint
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.dradario.relaxoplayer.classes.LoginStatus
import com.dradario.relaxoplayer.models.ImageTriple
import com.dradario.relaxoplayer.models.RegisterUser
import com.dradario.relaxoplayer.models.User
import com.dradario.relaxoplayer.models.WindyChunk
import com.dradario.relaxoplayer.usecase.AuthHelloUseCase
import com.dradario.relaxoplayer.usecase.AuthPelotonAdTriggerUseCase
import com.dradario.relaxoplayer.usecase.AuthWindyUploadUseCase
import com.dradario.relaxoplayer.usecase.GetUserUseCase
import com.dradario.relaxoplayer.usecase.LoginUseCase
import com.dradario.relaxoplayer.usecase.LogoutUseCase
import com.dradario.relaxoplayer.usecase.OpenPoWRefreshUseCase
import com.dradario.relaxoplayer.usecase.RegisterUseCase
import com.dradario.relaxoplayer.usecase.SaveBearerTokenUseCase
import com.dradario.relaxoplayer.usecase.SaveRefreshTokenUseCase
import com.dradario.relaxoplayer.usecase.SaveUserDBPassphraseUseCase
import com.dradario.relaxoplayer.usecase.SaveUserUseCase
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class MainViewModel @Inject constructor(
    val loginUseCase: LoginUseCase,
    private val logoutUseCase: LogoutUseCase,
    val registerUseCase: RegisterUseCase,
    val saveBearerTokenUseCase: SaveBearerTokenUseCase,
    val saveRefreshTokenUseCase: SaveRefreshTokenUseCase,
    authHelloUseCase: AuthHelloUseCase,
    private val openPoWRefreshUseCase: OpenPoWRefreshUseCase,
    val saveUserUseCase: SaveUserUseCase,
    val saveUserDBPassphraseUseCase: SaveUserDBPassphraseUseCase,
    val getUserUseCase: GetUserUseCase,
    private val authPelotonAdTriggerUseCase: AuthPelotonAdTriggerUseCase,
    private val authWindyUploadUseCase: AuthWindyUploadUseCase,
) : ViewModel() {

    private val _registerStatus = MutableStateFlow<RegisterStatus>(RegisterStatus.Idle)
    val registerStatus: StateFlow<RegisterStatus> = _registerStatus

    private val _registerOnlyStatus = MutableStateFlow<RegisterStatus>(RegisterStatus.Idle)
    val registerOnlyStatus: StateFlow<RegisterStatus> = _registerOnlyStatus

    private val _loginStatus = MutableStateFlow<LoginStatus>(LoginStatus.Idle())
    val loginStatus: StateFlow<LoginStatus> = _loginStatus
    /**
     * Built once so getLoginStatusLiveData hands out the same LiveData each time; asLiveData
     * collects the flow only while an observer is active.
     */
    private val loginStatusLiveData = _loginStatus.asLiveData()

    private val _keepLoginStatus = MutableStateFlow<LoginStatus>(LoginStatus.Idle())
    val keepLoginStatus: StateFlow<LoginStatus> = _keepLoginStatus
    val keepLoginResult = _keepLoginStatus.asLiveData()

    // The flows the login and register steps outside this class report to.
    val mutableLoginStatus: MutableStateFlow<LoginStatus> get() = _loginStatus
    /**
     * Each getter returns the backing flow itself, so setting a value here updates loginStatus,
     * keepLoginStatus and their LiveData too.
     */
    val mutableKeepLoginStatus: MutableStateFlow<LoginStatus> get() = _keepLoginStatus
    val mutableRegisterStatus: MutableStateFlow<RegisterStatus> get() = _registerStatus
    val mutableRegisterOnlyStatus: MutableStateFlow<RegisterStatus> get() = _registerOnlyStatus

    /**
     * Blocks the calling thread until the flow completes; result ends as the last emitted string,
     * or empty if nothing was emitted.
     */
    fun triggerAuthPeloton(name: String): String {
        var result = ""
        runBlocking {
            authPelotonAdTriggerUseCase.triggerAd(name).collect() {
                result = it
            }
        }
        return result
    }

    suspend fun authWindyUpload(start: WindyChunk): List<ImageTriple> {
        val list = emptyList<ImageTriple>()
        Timber.d("windy upload starting")
        // If upstream fails, the error goes to authWindyUploadHandler inside catch, and first()
        // takes the first value from upstream or that handler; a null value becomes the empty
        // list.
        return authWindyUploadUseCase.uploadChunk(start)
            .catch {
                authWindyUploadHandler(it)
            }.first() ?: list
    }

    fun getLoginStatusLiveData(): LiveData<LoginStatus> {
        return loginStatusLiveData
    }

    fun loadUser() {
        viewModelScope.launch() {
            // Collects for as long as the use case keeps emitting, with errors routed to
            // getUserErrorHandler rather than ending the coroutine with an exception.
            getUserUseCase().catch {
                getUserErrorHandler(this@MainViewModel, it)
            }.collect(getUserCollector(this@MainViewModel))
        }
    }

    suspend fun getUserAbilities(): String {
        // Reads one value only; a null result becomes an empty string, as in getUserBearerToken.
        return getUserUseCase.invokeUsrAbilities().first() ?: ""
    }

    suspend fun getUserBearerToken(): String {
        return getUserUseCase.invokeUsrBearer().first() ?: ""
    }

    fun getUserSimple(): String {
        var result = ""
        runBlocking {
            // Keeps the latest non-null value; a null emission leaves the earlier one, so an
            // all-null flow returns an empty string.
            getUserUseCase().collect {
                it?.let { result = it }
            }
        }
        return result
    }

    suspend fun isServiceDegraded(): Int {
        // A null reading becomes 0.
        return getUserUseCase.invokeUsrDegraded().first() ?: 0
    }

    // Sends a refresh ahead of time to keep the user logged in
    @SuppressLint("TimberArgCount")
    fun keepLogin() {
        Timber.d("keepLogin")
        viewModelScope.launch {
            // collect() with no action runs the flow only for its side effects.
            getUserUseCase.sendRefreshAhead().collect()
        }
    }

    fun loadImagePairs(image: WindyChunk, onLoad: (List<ImageTriple>) -> Unit) {
        // The caller waits for the whole upload, and onLoad runs on that same thread with the
        // resulting list.
        runBlocking() {
            val result = authWindyUpload(image)
            onLoad(result)
        }
    }

    fun login(user: User) {
        viewModelScope.launch() {
            loginTask(this@MainViewModel, user)
        }
    }

    fun logout() {
        Timber.d("logout")
        viewModelScope.launch() {
            // LogoutResultCollector receives every value the logout flow emits.
            logoutUseCase.logout().collect(LogoutResultCollector)
        }
    }

    fun powRefreshData() {
        viewModelScope.launch() {
            openPoWRefreshUseCase().collect()
        }
    }

    /**
     * Registers, or, when the server refuses, signs in with the same name and password.
     */
    fun register(user: RegisterUser) {
        viewModelScope.launch() {
            // A fresh BooleanRef, starting false, is made for each call, so no flag carries over
            // between register attempts.
            RegisterCoroutine(this@MainViewModel, user, Ref.BooleanRef()).run()
        }
    }

    fun registerOnly(user: RegisterUser) {
        viewModelScope.launch() {
            // Runs on its own coroutine, separate from register, with registerOnlyStatus as its
            // own status flow.
            registerOnlyTask(this@MainViewModel, user)
        }
    }

    fun setAdCountIncrement() {
        viewModelScope.launch {
            // Runs in viewModelScope, so an increment still in progress is cancelled when the view
            // model is cleared.
            setAdCountIncrementTask(this@MainViewModel)
        }
    }

}
