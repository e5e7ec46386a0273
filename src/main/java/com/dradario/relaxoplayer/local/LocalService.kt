/*
 * Keeps the app's session, user and server proof-of-work settings in a Preferences DataStore and
 * computes proof-of-work tokens from them. saveServerPoWKeyTime writes the server key, epoch,
 * required flag and difficulty together with the local time they arrived. getPoWToken later reads
 * them back, moves the server epoch forward by the local time elapsed since then, and passes it to
 * generateTokenSHA1, which searches for a SHA-1 hash on every core. The other getters read one
 * snapshot of the store, and the setters edit one or a few keys; logout and saveUserName share the
 * username keys.
 */
package com.dradario.relaxoplayer.local

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dradario.relaxoplayer.utils.SQLCipherUtils
import com.dradario.relaxoplayer.utils.SecurePassphraseManager
import io.ktor.util.generateNonce
import java.security.MessageDigest
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalService @Inject constructor(
    val context: Context
) {
    // Extension property on Context
    val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
        name = context.packageName
    )

    val sqlCipherUtils = SQLCipherUtils()
    val passphraseManager = SecurePassphraseManager(context)

    /**
     * Server time and grab time are kept as strings, and getPoWToken parses them with toLong, so a
     * non-numeric stored value throws NumberFormatException there.
     */
    val bearerTokenKey = stringPreferencesKey("bearer_token")
    val serverKeyKey = stringPreferencesKey("server_key")
    val serverTimeKey = stringPreferencesKey("server_time")
    val serverPowRequiredKey = stringPreferencesKey("server_pow_required")
    val serverPowDiffKey = intPreferencesKey("server_pow_diff")
    val serverGrabTimeKey = stringPreferencesKey("server_grab_time")
    val usernameKey = stringPreferencesKey("username")
    val userLastAdCountKey = stringPreferencesKey("userLastAdCount")
    val userAdCountKey = stringPreferencesKey("userAdCount")
    val usernameLastKey = stringPreferencesKey("usernameLast")
    val loggedInKey = booleanPreferencesKey("loggedIn")
    val refreshTokenKey = stringPreferencesKey("refresh_token")

    val serviceAbilitiesKey = stringPreferencesKey("service_abilities")
    val serviceDegradedUntilKey = longPreferencesKey("service_degraded_until")


    /**
     * Starts one coroutine per available processor on Dispatchers.IO. Each one hashes random
     * candidates until some coroutine records a result in dataStored, which lock guards. It
     * returns either "sha1;nonce;counter_salt;time" or "-1" once timeLimit milliseconds have
     * passed.
     */
    suspend fun generateTokenSHA1(
        serverKey: String,
        nonce: String,
        timeEpoc: Long,
        timeLimit: Long,
        difficulty: Int
    ): String {
        // The hash must begin or end with this many hex zeros; difficulty 4 gives "0000", which is
        // about a 2 in 65536 chance per hash.
        val expectedPrefix = "0".repeat(difficulty)
        val numCores = Runtime.getRuntime().availableProcessors()
        val timeStarted = System.currentTimeMillis()
        // The embedded timestamp is refreshed in 14000 ms windows, separate from the overall
        // timeLimit deadline.
        var timeExpire = timeStarted + 14000
        var timeEnd = timeStarted + timeLimit
        var finalTime = timeEpoc
        var dataStored: String? = null
        var allCounters = 0
        val lock = Any()

        withContext(Dispatchers.IO) {
            val powTimeStart = System.currentTimeMillis()

            // One search job per core, all stop once any of them has set a result
            val jobs = List(numCores) { coreNumber ->
                launch {
                    var counter = 0

                    while (true) {
                        // The shared result is checked before each attempt, so all workers stop
                        // soon after the first success or the time-out.
                        if (synchronized(lock) { dataStored } != null) {
                            break
                        }

                        val salt = Random.nextFloat()
                        val time = synchronized(lock) { finalTime }
                        // Candidate input is "serverKey;nonce;counter_salt;time", where the random
                        // float salt keeps workers with equal counters from hashing the same
                        // string.
                        val input = "$serverKey;$nonce;${counter}_$salt;$time".toByteArray()
                        val hashBytes = MessageDigest.getInstance("SHA1").digest(input)
                        val sha1 = hashBytes.joinToString("") { "%02x".format(it) }

                        // With difficulty 0 the prefix is empty and the first hash always matches.
                        if (sha1.endsWith(expectedPrefix) || sha1.startsWith(expectedPrefix)) {
                            synchronized(lock) {
                                // Only the first match is kept; a later match from another core
                                // leaves the stored value unchanged.
                                if (dataStored == null) dataStored = "$sha1;$nonce;${counter}_$salt;$time"
                            }
                            val powTimeUsed = System.currentTimeMillis() - powTimeStart
                            Log.d(
                                "LocalService",
                                "Generated PoW token in $powTimeUsed ms with $counter iterations"
                            )
                        }
                        counter += 1
                        if (counter % 10000 == 0) {
                            Log.d("LocalService", "$coreNumber: ...")
                        }
                        // Clocks are read only every 1000 iterations to keep the hot loop cheap,
                        // so a deadline can be overrun by up to 1000 hashes per worker.
                        if (counter % 1000 == 0) {
                            if (System.currentTimeMillis() > timeEnd) {
                                Log.d(
                                    "LocalService",
                                    "$coreNumber: expired time allowance, asking for clemency"
                                )
                                // "-1" is stored as the result, which ends every worker's loop and
                                // becomes the return value.
                                synchronized(lock) { if (dataStored == null) dataStored = "-1" }
                            }
                            if (System.currentTimeMillis() > timeExpire) {
                                Log.d("LocalService", "$coreNumber: expired timestamp, updating")
                                timeExpire = System.currentTimeMillis() + 14000
                                synchronized(lock) {
                                    // The time field moves forward by the elapsed search time. For
                                    // example, timeEpoc 1000000 after 15000 ms of searching
                                    // becomes 1015000 for later candidates.
                                    finalTime = timeEpoc + (System.currentTimeMillis() - powTimeStart)
                                }
                            }
                        }
                    }

                    // Each worker's iteration count is summed here for the final log line.
                    synchronized(lock) { allCounters += counter }
                }
            }

            jobs.forEach { it.join() }
        }

        Log.d(
            "LocalService",
            "allCounters $allCounters, final powtoken using $serverKey was $dataStored"
        )
        // Non-null here because each worker's loop exits only after dataStored has been set.
        return dataStored!!
    }

    /* =========================================================
       token, user, ability
       ========================================================= */

    suspend fun getBearerToken(): String? =
        context.dataStore.data.firstOrNull()?.get(bearerTokenKey)

    suspend fun getLastUserRun(): String? =
        context.dataStore.data.firstOrNull()?.get(userLastAdCountKey)

    suspend fun getLastUsername(): String? =
        context.dataStore.data.firstOrNull()?.get(usernameLastKey)

    suspend fun getLoggedIn(): Boolean =
        context.dataStore.data.firstOrNull()?.get(loggedInKey) ?: false

    //
    // Proof of work functions
    //
    suspend fun getPoWLastServerGrabTime(): String? =
        context.dataStore.data.firstOrNull()?.get(serverGrabTimeKey)

    suspend fun getPoWServerKey(): String? =
        context.dataStore.data.firstOrNull()?.get(serverKeyKey)

    /**
     * Returns null if the server time, key, required flag or grab time is missing. The grab time
     * is checked before the required flag, so a missing grab time gives null even when no work is
     * needed.
     */
    suspend fun getPoWToken(
        timeLimit: Long,
        escalatePoW: Boolean
    ): String? {
        val timeEpoc = context.dataStore.data.firstOrNull()?.get(serverTimeKey)?.toLong() ?: return null
        val serverKey = context.dataStore.data.firstOrNull()?.get(serverKeyKey) ?: return null
        val powRequired = context.dataStore.data.firstOrNull()?.get(serverPowRequiredKey) ?: return null
        // Falls back to difficulty 4 when no server difficulty is stored, and escalatePoW raises
        // whichever value applies by one.
        var difficulty = 4

        context.dataStore.data.firstOrNull()?.get(serverPowDiffKey)?.let {
            difficulty = it
        }
        if (escalatePoW) {
            difficulty += 1
        }
        val serverGrabTime = getPoWLastServerGrabTime()?.toLong() ?: return null

        // Any required flag other than "1" skips hashing and returns the literal "1" as the token.
        if (powRequired != "1") {
            return "1"
        }

        // This estimates the current server time. For example, server epoch 1000000 grabbed at
        // local 500000, with the local clock now at 503000, gives 1003000.
        val realEpoc = timeEpoc - serverGrabTime + System.currentTimeMillis()
        val nonce = generateNonce()

        return generateTokenSHA1(
            serverKey,
            nonce,
            realEpoc,
            timeLimit,
            difficulty
        )
    }

    suspend fun getRefreshToken(): String? =
        context.dataStore.data.firstOrNull()?.get(refreshTokenKey)

    suspend fun getServiceOfferingAbility(): String? =
        context.dataStore.data.firstOrNull()?.get(serviceAbilitiesKey)

    /**
     * Returns the whole minutes left until the stored degraded deadline. saveUserDegraded builds
     * that deadline with the same LocalDateTime-as-UTC conversion, so the two values subtract
     * consistently.
     */
    suspend fun getUserDegraded(): Int {
        val timeUntilMillis = context.dataStore.data.firstOrNull()?.get(serviceDegradedUntilKey)
        return if (timeUntilMillis != null) {
            // Capture current time in milliseconds
            val currentTimeMillis = LocalDateTime.now().toInstant(ZoneOffset.UTC).toEpochMilli()

            // Calculate the difference between the future time and the current time
            val duration = Duration.ofMillis(timeUntilMillis - currentTimeMillis)

            // Get remaining minutes and return
            val minutesLeft = duration.toMinutes().toInt()
            // For example, a deadline 30 minutes ahead read 10 minutes later gives 20. A past
            // deadline gives a negative duration, which is clamped to 0.
            if (minutesLeft > 0) minutesLeft else 0  // Return 0 if the time is already passed
        } else {
            0  // Return 0 if no degraded time is set
        }
    }

    suspend fun getUserRun(): String? =
        context.dataStore.data.firstOrNull()?.get(userAdCountKey)

    suspend fun getUsername(): String? =
        context.dataStore.data.firstOrNull()?.get(usernameKey)

    /**
     * Tokens and username are overwritten with empty strings rather than removed, so their getters
     * return "" instead of null afterwards. usernameLast is kept, and the method always returns
     * true.
     */
    suspend fun logout(): Boolean {
        context.dataStore.edit { prefs ->
            prefs[refreshTokenKey] = ""
            prefs[bearerTokenKey] = ""
            prefs[usernameKey] = ""
            prefs[loggedInKey] = false
        }
        return true
    }


    suspend fun saveBearerToken(bearerToken: String) {
        context.dataStore.edit { prefs ->
            prefs[bearerTokenKey] = bearerToken
        }
    }


    suspend fun saveRefreshToken(refreshToken: String) {
        context.dataStore.edit { prefs ->
            prefs[refreshTokenKey] = refreshToken
        }
    }

    //
    // proof of work functions
    //
    suspend fun saveServerPoWKeyTime(
        serverKey: String,
        serverEpoch: String,
        serverPoW: String,
        serverDifficulty: Int
    ) {
        // The local grab time is recorded in the same edit as the server values, so getPoWToken's
        // clock offset matches the epoch it was taken with.
        context.dataStore.edit { prefs ->
            prefs[serverKeyKey] = serverKey
            prefs[serverTimeKey] = serverEpoch
            prefs[serverPowRequiredKey] = serverPoW
            prefs[serverPowDiffKey] = serverDifficulty
            prefs[serverGrabTimeKey] = System.currentTimeMillis().toString()
        }
    }

    suspend fun saveServiceOfferingAbility(savedAbility: String): Boolean {
        context.dataStore.edit { prefs ->
            prefs[serviceAbilitiesKey] = savedAbility
        }
        return true
    }

    /**
     * abiExpire is a number of minutes from now. Zero or a negative value stores a deadline that
     * getUserDegraded reports as 0.
     */
    suspend fun saveUserDegraded(abiExpire: Int): Boolean {
        val futureTime =
            LocalDateTime.now().plusMinutes(abiExpire.toLong()).toInstant(ZoneOffset.UTC)
                .toEpochMilli()

        context.dataStore.edit { prefs ->
            prefs[serviceDegradedUntilKey] = futureTime
        }
        return true
    }

    suspend fun saveUserLastRun(adCount: String) {
        context.dataStore.edit { prefs ->
            prefs[userLastAdCountKey] = adCount
        }
    }

    suspend fun saveUserName(userName: String, loggedIn: Boolean) {
        // logout blanks the username but keeps the last one, so compare against that.
        val lastUserName = getLastUsername()
        context.dataStore.edit { preferences ->
            preferences[usernameKey] = userName
            // Names starting with "guest_" never replace the remembered last username.
            if (!userName.startsWith("guest_"))
                preferences[usernameLastKey] = userName
            preferences[loggedInKey] = loggedIn
        }
        if (loggedIn) {
            // A change of logged-in user is only logged here; no stored data is cleared.
            if (userName != lastUserName) {
                Log.d("LocalService", "different user logged in, blowing away the db somehow")
            }
        }
        Log.d("LocalService", "saved username " + userName)
    }

    suspend fun saveUserRun(adCount: String): Boolean {
        context.dataStore.edit { prefs ->
            prefs[userAdCountKey] = adCount
        }
        return true
    }

}
