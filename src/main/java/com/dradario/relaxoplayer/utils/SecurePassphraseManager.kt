package com.dradario.relaxoplayer.utils

import android.content.Context
import java.util.UUID

/**
 * Keeps the logo database passphrase and the random parts it is built from in the app's private
 * preferences; the seed and suffix are made once per install.
 */
class SecurePassphraseManager(context: Context) {
    private val prefs = context.getSharedPreferences("secure_passphrase", Context.MODE_PRIVATE)

    val seed: String = stored("seed")

    fun suffix(): String = stored("suffix")

    fun storePassphrase(passphrase: String) {
        prefs.edit().putString("passphrase", passphrase).apply()
    }

    private fun stored(key: String): String = prefs.getString(key, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
}
