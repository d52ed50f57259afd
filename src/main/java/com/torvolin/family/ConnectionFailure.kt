/*
 * Turns a failure at a connection stage into a short code such as SG-DNS-SERVER-TIMEOUT, and
 * decides whether an account failure must stop the connection. checkAccountAndDns reports policy,
 * reads the account, then runs the DNS check. If the account read fails for a transient reason, it
 * uses the cached status instead, but only when a tunnel exists and that status was verified.
 */
package com.torvolin.family

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal fun connectionFailureCode(
    stage: ConnectionStage,
    error: Throwable,
    httpStatus: Int = 0,
    nativeStatus: Int = -1
): String {
    val phone = error as? PhoneApiException
    // Server reasons are checked first, then HTTP status, then the exception chain; reason
    // try_later with status 503 gives HTTP-503, while with 429 it gives RATE-LIMIT.
    val label = when {
        phone?.reason == "verify_email" -> "VERIFY-EMAIL"
        phone?.reason == "device_removed" -> "DEVICE-REMOVED"
        phone?.reason == "try_later" && httpStatus == 429 -> "RATE-LIMIT"
        phone?.reason == "invalid_response" -> "INVALID-RESPONSE"
        httpStatus in 400..599 -> "HTTP-$httpStatus"
        else -> {
            // Follows at most 8 causes, which also bounds cyclic cause chains.
            val chain = generateSequence(error) { it.cause }.take(8).toList()
            when {
                chain.any { it is SocketTimeoutException } -> "TIMEOUT"
                chain.any { it is UnknownHostException } -> "HOST-LOOKUP"
                chain.any { it is SSLException } -> "TLS"
                chain.any { it is SecurityException } -> "PERMISSION"
                chain.any { it is ConnectException } -> "UNREACHABLE"
                // nativeStatus defaults to -1, so it only counts when a caller passes 1 to 5.
                nativeStatus in 1..5 -> "TRANSPORT-$nativeStatus"
                else -> "FAILED"
            }
        }
    }
    return "SG-${stage.code}-$label"
}

internal fun accountAccessDenied(error: Throwable): Boolean =
    error is PhoneApiException && (
        error.httpStatus in setOf(401, 403) ||
            error.reason in setOf("device_removed", "verify_email", "incorrect_login")
        )

internal fun <T> checkAccountAndDns(
    tunnelExists: Boolean,
    cached: T?,
    cachedVerified: Boolean,
    readAccount: () -> T,
    checkDns: (T) -> Unit,
    reportPolicy: () -> Unit = {}
): AccountDnsCheck<T> {
    try {
        reportPolicy()
    } catch (error: Exception) {
        // Other policy-report failures are ignored and the account read goes on.
        if (accountAccessDenied(error)) throw error
    }
    var accountFailure: Exception? = null
    val status = try {
        readAccount()
    } catch (error: Exception) {
        if (!canRecheckExistingTunnel(tunnelExists, cached != null && cachedVerified, error)) {
            throw error
        }
        accountFailure = error
        // cached is non-null here because the recheck passed only with cached != null.
        cached!!
    }
    checkDns(status)
    return AccountDnsCheck(status, accountFailure)
}

/** Allows keeping an existing tunnel when the account check failed for a transient reason (rate limit, server error or I/O trouble). */
internal fun canRecheckExistingTunnel(
    tunnelExists: Boolean,
    cachedVerifiedAccount: Boolean,
    error: Throwable
): Boolean {
    if (!tunnelExists || !cachedVerifiedAccount) return false
    val phone = error as? PhoneApiException
    if (phone != null) {
        return !accountAccessDenied(phone) &&
            (phone.httpStatus == 429 || phone.httpStatus in 500..599)
    }
    // Errors that are not from the API qualify when any of the first 8 causes is an IOException.
    return generateSequence(error) { it.cause }.take(8).any { it is IOException }
}
