/*
 * Checks the pure decision functions against hand-built inputs: link and code parsing, status
 * precedence, failure codes and words, the cached-status fallback, home Wi-Fi choice, DNS reply
 * acceptance, downtime windows and package release. Time-based cases pass the current time in
 * milliseconds, so each boundary is hit to the exact millisecond.
 */
package com.torvolin.family

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without Android. */
class RulesTest {
    /**
     * A valid code of 43 characters from letters, underscore and hyphen; later cases cut, lengthen
     * or swap one character to hit each rejection.
     */
    private val code = "A".repeat(40) + "b_-"

    @Test
    fun qrLinksAndPastedCodes() {
        // Surrounding spaces are trimmed, and the custom-scheme pair path yields a device code.
        assertEquals(QrLink(QrLink.Kind.DEVICE, code), QrLink.parse(" swearguard://pair#$code "))
        assertEquals(QrLink(QrLink.Kind.PARENT, code), QrLink.parse("https://links.kidfilter.example/parent-pair#$code"))
        // Each fails one way: plain http, one character too many, one too few, a foreign host, an
        // unknown path.
        listOf("http://links.kidfilter.example/pair#$code", "swearguard://pair#${code}x", "swearguard://pair#${code.drop(1)}",
            "https://evil.example/pair#$code", "swearguard://other#$code").forEach { assertNull(it, QrLink.parse(it)) }
        // A bare pasted code, even with whitespace around it, reads as a device code; a plus sign
        // is outside the alphabet.
        assertEquals(QrLink(QrLink.Kind.DEVICE, code), QrLink.parsePasted(" $code\n"))
        assertEquals(QrLink.Kind.PARENT, QrLink.parsePasted("swearguard://parent-pair#$code")!!.kind)
        assertNull(QrLink.parsePasted(code.replace('A', '+')))
    }

    @Test
    fun phoneDisplayOrder() {
        val fresh = PhoneStatus(running = true, checkedAt = 1_000, allowance = "available")
        // Connecting outranks a recorded error, and an error outranks simply not running, which
        // alone reads as off.
        assertEquals(PhoneDisplay.CONNECTING, phoneDisplay(fresh.copy(connecting = true, error = "dns_check"), 1_000))
        assertEquals(PhoneDisplay.FAILED, phoneDisplay(PhoneStatus(error = "dns_check"), 1_000))
        assertEquals(PhoneDisplay.OFF, phoneDisplay(PhoneStatus(), 1_000))
        // Checked at 1_000, the status stays active through 90_999 and turns failed at 91_000; a
        // check time later than now also counts as failed.
        assertEquals(PhoneDisplay.ACTIVE, phoneDisplay(fresh, 90_999))
        assertEquals(PhoneDisplay.FAILED, phoneDisplay(fresh, 91_000))
        assertEquals(PhoneDisplay.FAILED, phoneDisplay(fresh, 999))
        // A stale account outranks a parent's pause; an unlimited allowance is active, an
        // unrecognised one pauses.
        assertEquals(PhoneDisplay.ACCOUNT_UNAVAILABLE, phoneDisplay(fresh.copy(accountFresh = false, internetPaused = true), 1_000))
        assertEquals(PhoneDisplay.PARENT_PAUSED, phoneDisplay(fresh.copy(internetPaused = true), 1_000))
        assertEquals(PhoneDisplay.ACTIVE, phoneDisplay(fresh.copy(allowance = "unlimited"), 1_000))
        assertEquals(PhoneDisplay.ALLOWANCE_PAUSED, phoneDisplay(fresh.copy(allowance = "unknown"), 1_000))
    }

    @Test
    fun protectionStateOrderAndAge() {
        // Every field starts passing, verified at 1_000, so each case spoils one field and shows
        // which state wins.
        val verified = ProtectionEvidence(true, true, true, FilteringPolicy.ACTIVE, 1_000, true)
        assertEquals(ProtectionState.NOT_CONFIGURED, protectionState(verified.copy(accountPaired = false), 1_000))
        // Exhausted free use outranks being offline, and a parent's pause outranks a stopped
        // filter.
        assertEquals(ProtectionState.FREE_EXHAUSTED, protectionState(verified.copy(policy = FilteringPolicy.FREE_EXHAUSTED, networkAvailable = false), 1_000))
        assertEquals(ProtectionState.PAUSED, protectionState(verified.copy(policy = FilteringPolicy.PARENT_PAUSED, filterRunning = false), 1_000))
        assertEquals(ProtectionState.OFFLINE, protectionState(verified.copy(networkAvailable = false), 1_000))
        assertEquals(ProtectionState.OFF, protectionState(verified.copy(filterRunning = false), 1_000))
        // A missing or negative verification time, a failed probe, or a current time before
        // verification leaves the state unknown.
        assertEquals(ProtectionState.UNKNOWN, protectionState(verified.copy(lastVerifiedAtMs = null), 1_000))
        assertEquals(ProtectionState.UNKNOWN, protectionState(verified.copy(latestProbeSucceeded = false), 1_000))
        assertEquals(ProtectionState.UNKNOWN, protectionState(verified.copy(lastVerifiedAtMs = -1), 1_000))
        assertEquals(ProtectionState.UNKNOWN, protectionState(verified, 999))
        // Verification holds for exactly 300_000 ms: still verified at 301_000, unknown one
        // millisecond later.
        assertEquals(ProtectionState.VERIFIED, protectionState(verified, 301_000))
        assertEquals(ProtectionState.UNKNOWN, protectionState(verified, 301_001))
    }

    @Test
    fun capabilitiesByModeAndRole() {
        // Personal mode grants none of the three flags, a normal kid setup only the first; a
        // managed kid setup adds the second under device owner but the third when unmanaged.
        assertEquals(SetupCapabilities(false, false, false), capabilities(SetupMode.PERSONAL, ManagementRole.DEVICE_OWNER))
        assertEquals(SetupCapabilities(true, false, false), capabilities(SetupMode.KID_NORMAL, ManagementRole.DEVICE_OWNER))
        assertEquals(SetupCapabilities(true, true, false), capabilities(SetupMode.KID_MANAGED, ManagementRole.DEVICE_OWNER))
        assertEquals(SetupCapabilities(true, false, true), capabilities(SetupMode.KID_MANAGED, ManagementRole.UNMANAGED))
    }

    @Test
    fun dnsTokens() {
        assertTrue(isExistingDnsToken(code))
        // Rejected: one short, one extra, a padding sign, a plus sign, and the empty string.
        listOf(code.drop(1), code + "A", code.dropLast(1) + "=", code.dropLast(1) + "+", "").forEach { assertFalse(it, isExistingDnsToken(it)) }
    }

    @Test
    fun failureCodesAndWords() {
        // Fixes the stage to the DNS engine, giving codes the ENGINE part, and lets each case
        // override only status or native value.
        fun code(error: Throwable, status: Int = 0, native: Int = -1) = connectionFailureCode(ConnectionStage.DNS_ENGINE, error, status, native)
        assertEquals("SG-ACCOUNT-VERIFY-EMAIL", connectionFailureCode(ConnectionStage.ACCOUNT, PhoneApiException("verify_email", 403), 403))
        assertEquals("SG-ENGINE-DEVICE-REMOVED", code(PhoneApiException("device_removed", 401), 401))
        // For try_later, 429 gives a rate-limit code while 503 is spelled out as HTTP plus the
        // number.
        assertEquals("SG-ENGINE-RATE-LIMIT", code(PhoneApiException("try_later", 429), 429))
        assertEquals("SG-ENGINE-HTTP-503", code(PhoneApiException("try_later", 503), 503))
        assertEquals("SG-ENGINE-INVALID-RESPONSE", code(PhoneApiException("invalid_response", 200), 200))
        assertEquals("SG-ENGINE-TIMEOUT", code(IOException(RuntimeException(SocketTimeoutException()))))
        assertEquals("SG-ENGINE-HOST-LOOKUP", code(UnknownHostException()))
        assertEquals("SG-ENGINE-TLS", code(SSLException("x")))
        assertEquals("SG-ENGINE-PERMISSION", code(SecurityException()))
        assertEquals("SG-ENGINE-UNREACHABLE", code(ConnectException()))
        // Native value 3 becomes a transport code, while 6 gets only the generic failure.
        assertEquals("SG-ENGINE-TRANSPORT-3", code(IOException(), native = 3))
        assertEquals("SG-ENGINE-FAILED", code(IOException(), native = 6))
        // A timeout wrapped eight times lies beyond how deep the cause chain is searched, unlike
        // the two-deep one above.
        var deep: Throwable = SocketTimeoutException()
        repeat(8) { deep = IOException(deep) }
        assertEquals("SG-ENGINE-FAILED", code(deep))

        // A service_unavailable 403 or an incorrect_login with status 0 counts as denied; a 429 or
        // a non-API exception does not.
        assertTrue(accountAccessDenied(PhoneApiException("service_unavailable", 403)))
        assertTrue(accountAccessDenied(PhoneApiException("incorrect_login", 0)))
        assertFalse(accountAccessDenied(PhoneApiException("try_later", 429)))
        assertFalse(accountAccessDenied(SecurityException()))

        assertEquals("verify_email", failureWord(ConnectionStage.ACCOUNT, PhoneApiException("verify_email", 403)))
        assertEquals("account_connection", failureWord(ConnectionStage.ACCOUNT, PhoneApiException("incorrect_login", 401)))
        assertEquals("account_connection", failureWord(ConnectionStage.ACCOUNT, IOException()))
        // At the Android interface a SecurityException means lockdown; I/O failures there and in
        // the engine read as a secure DNS connection problem.
        assertEquals("lockdown", failureWord(ConnectionStage.ANDROID_INTERFACE, SecurityException()))
        assertEquals("secure_dns_connection", failureWord(ConnectionStage.ANDROID_INTERFACE, IOException()))
        assertEquals("secure_dns_connection", failureWord(ConnectionStage.DNS_ENGINE, IOException()))
        assertEquals("dns_check", failureWord(ConnectionStage.DNS_SERVER, IOException()))
        assertEquals("dns_check", failureWord(ConnectionStage.DNS_REPLY, IllegalStateException()))
    }

    @Test
    fun cachedStatusStandsInOnlyForAnUpTunnel() {
        val checked = mutableListOf<String>()
        // A fetch that always throws the given failure, a cached status, and a sink recording each
        // status handed on.
        fun check(tunnel: Boolean, verified: Boolean, failure: Exception, report: () -> Unit = {}) =
            checkAccountAndDns(tunnel, "cached", verified, { throw failure }, { checked += it }, report)
        val busy = PhoneApiException("try_later", 503)
        // Tunnel up, earlier verification and a busy 503: the cached status is returned with the
        // failure and also passed to the sink.
        assertEquals(AccountDnsCheck("cached", busy), check(true, true, busy))
        assertEquals(listOf("cached"), checked)
        // With the tunnel down the same exception is rethrown; without earlier verification it is
        // thrown too.
        assertSame(busy, assertThrows(PhoneApiException::class.java) { check(false, true, busy) })
        assertThrows(PhoneApiException::class.java) { check(true, false, busy) }
        // device_removed is thrown even with 429, as is a 400, so only some service failures fall
        // back.
        assertThrows(PhoneApiException::class.java) { check(true, true, PhoneApiException("device_removed", 429)) }
        assertThrows(PhoneApiException::class.java) { check(true, true, PhoneApiException("x", 400)) }
        // An I/O failure found as a cause still falls back to the cache; an unrelated runtime
        // error does not.
        assertEquals("cached", check(true, true, RuntimeException(IOException())).status)
        assertThrows(IllegalStateException::class.java) { check(true, true, IllegalStateException()) }
        // The policy report is best effort unless it is refused.
        assertEquals("fresh", checkAccountAndDns(false, null, false, { "fresh" }, {}, { throw IOException() }).status)
        assertThrows(PhoneApiException::class.java) {
            checkAccountAndDns(false, null, false, { "fresh" }, {}, { throw PhoneApiException("verify_email", 403) })
        }
        assertThrows(IOException::class.java) { checkAccountAndDns(false, null, false, { "fresh" }, { throw IOException() }) }
    }

    @Test
    fun homeWifiSelectionAndUpdate() {
        fun net(name: String, vpn: Boolean = false, validated: Boolean = true, captive: Boolean = false, cellular: Boolean = false) =
            HomeNetwork(name, !vpn, cellular, vpn, true, validated, captive)
        val underVpn = net("vpn", vpn = true).copy(wifi = true)
        // An active, validated Wi-Fi is chosen alone; unvalidated, captive or cellular it is
        // refused even when the list holds a good one.
        assertEquals("home", selectHomeWifi(net("home"), emptyList()))
        assertNull(selectHomeWifi(net("home", validated = false), emptyList()))
        assertNull(selectHomeWifi(net("home", captive = true), listOf(net("home"))))
        assertNull(selectHomeWifi(net("home", cellular = true), listOf(net("home"))))
        // Under a VPN, the one validated Wi-Fi in the list is chosen; two candidates make the
        // choice ambiguous.
        assertEquals("home", selectHomeWifi(underVpn, listOf(underVpn, net("home"), net("cafe", validated = false))))
        assertNull(selectHomeWifi(underVpn, listOf(net("home"), net("other"))))
        assertNull(selectHomeWifi<String>(null, listOf(net("home"))))

        val context = HomeIpContext("token", authenticated = true, verified = true, accountMatches = false)
        // current feeds successive answers to the connection checks; returns the token sent or the
        // failure reason.
        fun update(context: HomeIpContext, match: Boolean = false, current: List<Boolean> = listOf(true, true)): String {
            val answers = current.iterator()
            var sent = ""
            return try {
                performHomeIpUpdate(match, { answers.next() }, { context }, { sent = it })
                sent
            } catch (failure: HomeIpFailure) {
                failure.reason
            }
        }
        assertEquals("token", update(context))
        // A change reported by either of the two checks stops the update.
        assertEquals("connection_changed", update(context, current = listOf(false)))
        assertEquals("connection_changed", update(context, current = listOf(true, false)))
        // No sign-in or a blank CSRF token needs sign-in; an unverified account needs email
        // verification.
        assertEquals("sign_in_required", update(context.copy(authenticated = false)))
        assertEquals("sign_in_required", update(context.copy(csrf = " ")))
        assertEquals("verify_email", update(context.copy(verified = false)))
        // When matching is asked for, a context for another account is refused.
        assertEquals("account_mismatch", update(context, match = true))
        assertEquals("token", update(context.copy(accountMatches = true), match = true))
    }

    @Test
    fun dnsReplies() {
        val query = DnsProbe.query(0x1234)
        // Copies the query, sets the header flag bytes and appends 16 zero bytes.
        val reply = query.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte() } + ByteArray(16)
        assertTrue(DnsProbe.accepts(query, reply))
        // A name-error result code still counts as a reply; a server-failure code does not.
        assertTrue(DnsProbe.accepts(query, reply.copyOf().also { it[3] = 0x83.toByte() }))
        assertFalse(DnsProbe.accepts(query, reply.copyOf().also { it[3] = 0x82.toByte() }))
        // A changed message ID, cleared response bit, altered question count or question byte is
        // refused, as is a reply shorter than the query.
        assertFalse(DnsProbe.accepts(query, reply.copyOf().also { it[1] = 0x35 }))
        assertFalse(DnsProbe.accepts(query, reply.copyOf().also { it[2] = 0x01 }))
        assertFalse(DnsProbe.accepts(query, reply.copyOf().also { it[5] = 2 }))
        assertFalse(DnsProbe.accepts(query, reply.copyOf().also { it[14] = 'X'.code.toByte() }))
        assertFalse(DnsProbe.accepts(query, reply.copyOf(query.size - 1)))
    }

    @Test
    fun downtimeWindowsAndMinutes() {
        // Minutes since midnight: 21 * 60 + 30 = 1290; without a colon parsing fails.
        assertEquals(1290, minute("21:30"))
        assertThrows(IndexOutOfBoundsException::class.java) { minute("2130") }
        val weekdays = setOf(0, 1, 2, 3, 4)
        // The start minute lies inside the window, the end minute outside.
        assertTrue(inDowntime(0, minute("09:00"), weekdays, minute("09:00"), minute("15:00")))
        assertFalse(inDowntime(0, minute("15:00"), weekdays, minute("09:00"), minute("15:00")))
        assertFalse(inDowntime(5, minute("10:00"), weekdays, minute("09:00"), minute("15:00")))
        // 21:00 to 07:00 on Friday runs into Saturday morning, but not Monday's.
        val friday = setOf(4)
        assertTrue(inDowntime(4, minute("22:00"), friday, minute("21:00"), minute("07:00")))
        assertTrue(inDowntime(5, minute("06:59"), friday, minute("21:00"), minute("07:00")))
        assertFalse(inDowntime(5, minute("07:00"), friday, minute("21:00"), minute("07:00")))
        // At 06:00 Friday only Thursday's overnight window could apply, and Thursday is not
        // chosen.
        assertFalse(inDowntime(4, minute("06:00"), friday, minute("21:00"), minute("07:00")))
        // Sunday's overnight window wraps around the week into Monday morning.
        assertTrue(inDowntime(0, minute("06:00"), setOf(6), minute("21:00"), minute("07:00")))
    }

    @Test
    fun releasingManagedPackages() {
        val saved = mutableListOf<Set<String>>()
        releaseManagedPackages(setOf("a", "b"), { emptyArray() }, { saved += it })
        assertEquals(listOf(emptySet<String>()), saved)
        val failure = assertThrows(ManagedReleaseIncomplete::class.java) {
            // Packages still held are saved, and the failure names them.
            releaseManagedPackages(setOf("a", "b"), { arrayOf("b") }, { saved += it })
        }
        assertEquals(setOf("b"), failure.packages)
        assertEquals(setOf("b"), saved.last())
    }
}
