/*
 * Talks to one fixed HTTPS origin over a given Android Network. context() fetches a JSON parent
 * context, and submit() then posts its CSRF value as a form. Both requests are built by
 * connection(), which reruns the caller's requireCurrent check and attaches the same cookie, so a
 * throw from that check aborts either call. performHomeIpUpdate runs them in that order.
 */
package com.torvolin.family

import android.net.Network
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * This client never logs or returns the session, cookie, or CSRF value, and
 * never follows a redirect.
 */
class HomeIpHttp(
    private val network: Network,
    private val cookie: String,
    private val token: String?,
    private val requireCurrent: () -> Unit,
) {
    private fun connection(path: String): HttpsURLConnection {
        requireCurrent()
        // Never let a crafted value fold extra request headers into the raw request.
        require('\r' !in cookie && '\n' !in cookie)
        // Opening through network.openConnection sends the request over that network rather than
        // the default route.
        val connection = network.openConnection(URL("$ORIGIN$path")) as HttpsURLConnection
        // Redirects stay off so submit() sees the raw 303 and its Location itself.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.useCaches = false
        connection.setRequestProperty("Cookie", cookie)
        connection.setRequestProperty("Origin", ORIGIN)
        connection.setRequestProperty("User-Agent", "FamilyFilterParent/1 FamilyFilterHomeIP/1")
        return connection
    }

    fun context(): HomeIpContext {
        val connection = connection("/api/mobile/parent-context")
        try {
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            requireCurrent()
            // Reading responseCode sends the request; any status other than 200, redirects
            // included, counts as not signed in.
            if (connection.responseCode != 200) throw HomeIpFailure("sign_in_required")
            val body = connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                // Stops once more than 65,536 bytes are held: sixteen full 4096-byte chunks reach
                // exactly 65,536, the loop reads once more, and any further byte pushes the size
                // over the limit checked below.
                while (buffer.size() <= 65_536) {
                    val read = stream.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
            if (body.size > 65_536) throw HomeIpFailure("invalid_response")
            // optString and optBoolean give an empty string or false for missing keys, so an
            // incomplete reply fails the checks in performHomeIpUpdate.
            val json = JSONObject(String(body, Charsets.UTF_8))
            return HomeIpContext(
                csrf = json.optString("csrf"),
                authenticated = json.optBoolean("authenticated"),
                verified = json.optBoolean("email_verified"),
                accountMatches = json.optBoolean("phone_matches_account"),
            )
        } finally {
            connection.disconnect()
        }
    }

    fun submit(csrf: String) {
        val connection = connection("/link-network")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val form = "csrf=${URLEncoder.encode(csrf, "UTF-8")}".toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(form.size)
            requireCurrent()
            connection.outputStream.use {
                requireCurrent()
                it.write(form)
            }
            val code = connection.responseCode
            // Success is only a 303 whose Location is exactly /dashboard; a 403 becomes
            // sign_in_required and any other status becomes not_updated.
            if (code != 303 || connection.getHeaderField("Location") != "/dashboard") {
                val reason = if (code == 403) "sign_in_required" else "not_updated"
                throw HomeIpFailure(reason)
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        internal const val ORIGIN = "https://dns.family-filter.example"
    }
}
