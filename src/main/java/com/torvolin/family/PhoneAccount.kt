package com.torvolin.family

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * This phone's registration, kept as one JSON object in the app's private preferences.
 */
class PhoneAccount(context: Context) {
    private val prefs = context.getSharedPreferences("phone-account", Context.MODE_PRIVATE)

    /** A copy of the stored object; empty before setup. */
    fun read(): JSONObject = synchronized(LOCK) { JSONObject(prefs.getString("account", "{}")!!) }

    fun update(change: (JSONObject) -> Unit) = synchronized(LOCK) {
        val account = read()
        change(account)
        save(account)
    }

    /**
     * Fresh tokens (a stored DNS token stays), the name, the mode and a salted hash of a non-empty
     * PIN; nothing is saved until completeSetup.
     */
    fun prepare(name: String, mode: SetupMode, pin: CharArray): JSONObject {
        val stored = read().optString("dns_token")
        val prepared = JSONObject()
            .put("dns_token", if (isExistingDnsToken(stored)) stored else token())
            .put("client_token", token())
            .put("device_name", name)
            .put("mode", mode.name)
        if (pin.isNotEmpty()) {
            val salt = ByteArray(16).also(random::nextBytes)
            prepared.put("pin_hash", "${encode(salt)}:${encode(hash(pin, salt))}")
        }
        return prepared
    }

    /** Saves the prepared registration with the service's device_id: the phone is registered. */
    fun completeSetup(prepared: JSONObject, response: JSONObject) = synchronized(LOCK) {
        val account = JSONObject(prepared.toString()).put("device_id", response.getString("device_id"))
        if (response.has("device_name")) account.put("device_name", response.getString("device_name"))
        save(account)
    }

    fun checkPin(pin: CharArray): Boolean {
        val parts = read().optString("pin_hash").split(':')
        if (parts.size != 2) return false
        val salt = Base64.decode(parts[0], FLAGS)
        return MessageDigest.isEqual(hash(pin, salt), Base64.decode(parts[1], FLAGS))
    }

    private fun save(account: JSONObject) {
        check(prefs.edit().putString("account", account.toString()).commit())
    }

    private fun token() = encode(ByteArray(32).also(random::nextBytes))

    private fun hash(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, 120_000, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, FLAGS)

    private companion object {
        val LOCK = Any()
        val random = SecureRandom()
        const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    }
}

/**
 * Registers this phone in personal mode, with no PIN, from a device pairing code.
 */
fun pairOwnPhone(account: PhoneAccount, name: String, code: String, call: (JSONObject) -> JSONObject) {
    val prepared = account.prepare(name, SetupMode.PERSONAL, CharArray(0))
    val response = call(
        JSONObject()
            .put("device_name", name)
            .put("age", "keep")
            .put("dns_token", prepared.getString("dns_token"))
            .put("client_token", prepared.getString("client_token"))
            .put("pairing_code", code),
    )
    account.completeSetup(prepared, response)
}
