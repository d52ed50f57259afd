/*
 * Sends JSON requests over HTTPS to one fixed mobile API host and returns the parsed JSON reply.
 * All three public entry points go through request: call allows only a fixed set of paths and an
 * optional bearer token, parentContext sends a GET with a cookie, and parentPhone sends a POST
 * with a cookie. Any status other than 200, an oversized body or a body that is not a JSON object
 * raises PhoneApiException with a reason and the HTTP status.
 */
package com.torvolin.family

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object PhoneApi {
    fun call(path: String, body: JSONObject, token: String? = null): JSONObject {
        // Any other path makes require throw IllegalArgumentException before a connection is
        // opened.
        require(path in setOf("setup", "status", "pair", "options", "android"))
        return request(path, body, token, cookie = null)
    }

    fun parentContext(cookie: String, deviceToken: String? = null): JSONObject =
        request("parent-context", body = null, token = deviceToken, cookie = cookie)

    fun parentPhone(cookie: String, body: JSONObject): JSONObject =
        request("parent-phone", body, token = null, cookie = cookie)

    private fun request(
        path: String,
        body: JSONObject?,
        token: String?,
        cookie: String?,
    ): JSONObject {
        val connection = URL("https://dns.filter-service.example/api/mobile/$path").openConnection() as HttpsURLConnection
        try {
            // A null body selects GET and leaves doOutput off, so nothing is written.
            connection.requestMethod = if (body == null) "GET" else "POST"
            // A 3xx reply is not followed; it is not 200, so its error body is read and raised as
            // a failure.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = body != null
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (cookie != null) {
                // A carriage return or line feed would split the cookie into extra header lines,
                // so such a value is rejected.
                require('\r' !in cookie && '\n' !in cookie)
                connection.setRequestProperty("Cookie", cookie)
                connection.setRequestProperty("Origin", "https://dns.filter-service.example")
            }
            if (body != null) {
                val bytes = body.toString().toByteArray()
                // Content-Length is the UTF-8 byte count, not the character count.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            // errorStream can be null, which leaves an empty body; empty bytes then fail parsing
            // as service_unavailable.
            val input = if (status == 200) connection.inputStream else connection.errorStream
            val bytes = input?.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Reading stops once more than 65536 bytes are held, which is at most one
                // 4096-byte chunk over. A body of exactly 65536 bytes reaches end of stream and
                // passes, while a 70000-byte body stops above the limit and is rejected.
                while (output.size() <= MAX_RESPONSE_BYTES) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            if (bytes.size > MAX_RESPONSE_BYTES) {
                throw PhoneApiException("invalid_response", status)
            }
            val parsed = try {
                JSONObject(bytes.toString(Charsets.UTF_8))
            } catch (exception: Exception) {
                throw PhoneApiException("service_unavailable", status)
            }
            if (status == 200) return parsed
            // A failure uses the server's "error" field when it has one.
            throw PhoneApiException(parsed.optString("error", "service_unavailable"), status)
        } finally {
            // Runs on return and on every throw, including the require check.
            connection.disconnect()
        }
    }

    // Response bodies larger than this are rejected.
    private const val MAX_RESPONSE_BYTES = 64 * 1024
}
