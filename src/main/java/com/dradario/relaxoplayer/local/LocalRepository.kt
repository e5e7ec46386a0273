/*
 * Declares the local storage operations the app calls. All of them suspend except resetDatabase,
 * which runs synchronously and takes the new secret.
 */
package com.dradario.relaxoplayer.local

interface LocalRepository {
    suspend fun saveSetting(key: String, value: Boolean)
    suspend fun removeEntry(key: String)
    suspend fun containsEntry(key: String): Boolean
    suspend fun getDeviceKey(): String?
    suspend fun getStoredValue(): String?
    suspend fun getIntValue(): Int?
    suspend fun getToken(): String?
    suspend fun putSecret(secret: String)
    suspend fun hasStoredFlag(): Boolean
    fun resetDatabase(newSecret: String)
    suspend fun incrementAdCount(): Boolean
    suspend fun isPendingUpdate(): Boolean
    suspend fun isEnabledFor(ruleId: Int): Boolean
}
