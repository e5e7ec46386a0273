/*
 * Implements LocalRepository by forwarding each call to LocalService and returning that service's
 * results unchanged. Only resetDatabase and incrementAdCount add logic of their own.
 */
package com.dradario.relaxoplayer.local

import android.provider.Settings
import android.util.Log
import javax.inject.Inject

class LocalRepositoryImpl @Inject constructor(
    private val service: LocalService
): LocalRepository {
    override suspend fun saveSetting(key: String, value: Boolean) {
        service.saveUserName(key, value)
    }

    override suspend fun removeEntry(key: String) {
        service.saveRefreshToken(key)
    }

    override suspend fun containsEntry(key: String) = service.saveServiceOfferingAbility(key)
    override suspend fun getDeviceKey() = service.getUsername()
    override suspend fun getStoredValue() = service.getServiceOfferingAbility()
    override suspend fun getIntValue() = service.getUserDegraded()
    override suspend fun getToken() = service.getBearerToken()
    override suspend fun putSecret(secret: String) {
        service.saveBearerToken(secret)
    }

    override suspend fun hasStoredFlag() = service.getLoggedIn()

    /**
     * Runs without suspending: it deletes the database files under the name below, then records
     * the new passphrase.
     */
    override fun resetDatabase(newSecret: String) {
        val androidId = Settings.Secure.getString(
            service.context.contentResolver, Settings.Secure.ANDROID_ID
        )
        val seed = service.passphraseManager.seed
        // New passphrase: secret + device id + stored suffix + seed
        val passphrase: String = newSecret + androidId + service.passphraseManager.suffix() + seed
        Log.d("LocalService", "user db passe created for secure storage")
        val dbName = "my_logo_db"
        service.sqlCipherUtils.deleteDatabaseFiles(service.context, dbName)

        service.passphraseManager.storePassphrase(passphrase)
    }

    /**
     * The stored count is a string: null becomes 1, and "4" becomes 5, which is saved as "5". The
     * result is whatever saveUserRun returns. A non-numeric value makes toInt throw
     * NumberFormatException.
     */
    override suspend fun incrementAdCount() = service.getUserRun().let {
        val nextCount = if (it!=null) {
            it.toInt() + 1
        } else {
            1
        }
        service.saveUserRun(nextCount.toString())
    }

    /**
     * This method and the next return the service call's result directly as their Boolean answer.
     */
    override suspend fun isPendingUpdate() = service.logout()

    override suspend fun isEnabledFor(ruleId: Int) = service.saveUserDegraded(ruleId)
}
