/*
 * Wraps single reads and writes on the local repository, plus one server reachability check on the
 * remote repository, as cold flows that each emit one value on the IO dispatcher. Nothing runs
 * until a flow is collected, and the class keeps no state between calls. Five flows log and
 * swallow exceptions, so a failure ends them with no emission; the ad-count, degraded-set and
 * ability-check flows pass exceptions to the collector.
 */
package com.dradario.relaxoplayer.usecase

import android.util.Log
import com.dradario.relaxoplayer.local.LocalRepository
import com.dradario.relaxoplayer.remote.RemoteRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class GetUserUseCase @Inject constructor(
	private val localRepository: LocalRepository,
	private val remoteRepository: RemoteRepository
) {

	/**
	 *  Emits the stored device key when the user is logged in, otherwise null.
	 */
	operator fun invoke(): Flow<String?> = flow {
		if (!localRepository.hasStoredFlag()) {
			Log.e("GetUserUseCase", "getLoggedIn bad")
			emit(null)
		} else {
			Log.i("GetUserUseCase", "getLoggedIn okay")
			val deviceKey = localRepository.getDeviceKey()
			emit(deviceKey)
		}
	}.catch { e ->
		val msg = e.message ?: ""
		// An exception from either repository call ends the flow with nothing emitted, which a
		// collector cannot tell apart from a slow flow, unlike the null for the missing flag.
		Log.e("Error", msg)
	}
		.flowOn(Dispatchers.IO)

	/**
	 * Each collection increments the stored count again, so collecting this flow twice counts
	 * twice.
	 */
	fun invokeUsrAdCountIncrement(): Flow<Boolean> = flow {

		val currentAdCount = localRepository.incrementAdCount()
		emit(currentAdCount)
	}.flowOn(Dispatchers.IO)

	fun invokeUsrAbilities(): Flow<String?> = flow {

		val currentAbility = localRepository.getStoredValue()
		emit(currentAbility)
	}.catch { e ->
		val msg = e.message ?: ""
		Log.e("Error", msg)
	}
		.flowOn(Dispatchers.IO)

	fun invokeUsrDegraded(): Flow<Int?> = flow {

		val currentDegraded = localRepository.getIntValue()
		emit(currentDegraded)
	}.catch { e ->
		val msg = e.message ?: ""
		Log.e("Error", msg)
	}
		.flowOn(Dispatchers.IO)

	fun invokeUsrDegradedSet(degradedValue: Int): Flow<Boolean> = flow {
		val degradedSet = localRepository.isEnabledFor(degradedValue)
		emit(degradedSet)
	}
		.flowOn(Dispatchers.IO)

	fun invokeUsrDegradedSetAbility(stringKey: String): Flow<Boolean> = flow {
		val degradedSetAbility = localRepository.containsEntry(stringKey)
		emit(degradedSetAbility)
	}
		.flowOn(Dispatchers.IO)

	fun invokeUsrBearer(): Flow<String?> = flow {

		val bearerToken = localRepository.getToken()
		emit(bearerToken)
	}.catch { e ->
		val msg = e.message ?: ""
		Log.e("Error", msg)
	}
		.flowOn(Dispatchers.IO)

	/**
	 * This is the only flow that uses the remote repository, and flowOn keeps its network check
	 * off the caller's dispatcher.
	 */
	fun sendRefreshAhead(): Flow<Boolean> = flow {

		val isLeaderReachable = remoteRepository.isServerReachable()

		emit(isLeaderReachable)

	}.catch { e ->
		val msg = e.message ?: ""
		Log.e("Error", msg)
	}.flowOn(Dispatchers.IO)
}
