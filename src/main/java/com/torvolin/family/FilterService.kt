package com.torvolin.family

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import backend.DoHServer
import backend.Session
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import protect.Protector

/**
 * The filtering service: checks the account, brings up the tunnel and the DNS engine on the
 * resolver address, proves a DNS reply, then checks again about once a minute.
 */
class FilterService : VpnService() {
    private val rounds = Executors.newSingleThreadScheduledExecutor()
    private var started = false
    @Volatile private var tunnel: ParcelFileDescriptor? = null
    @Volatile private var session: Session? = null
    /** The last status that passed a round; it may stand in while the tunnel is up. */
    private var cached: JSONObject? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel("filter", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        startForeground(
            1,
            Notification.Builder(this, channel.id)
                .setSmallIcon(R.drawable.ic_shield)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.phone_tagline))
                .build(),
        )
        if (!started) {
            started = true
            rounds.scheduleWithFixedDelay(::round, 0, 60, TimeUnit.SECONDS)
        }
        return START_STICKY
    }

    private fun round() {
        val account = PhoneAccount(this).read()
        val token = account.optString("client_token")
        val connecting = tunnel == null
        if (connecting) current = PhoneStatus(connecting = true, phase = "account")
        var stage = ConnectionStage.ACCOUNT
        try {
            val check = checkAccountAndDns(
                tunnelExists = !connecting,
                cached = cached,
                cachedVerified = cached != null,
                readAccount = { PhoneApi.call("status", JSONObject(), token) },
                checkDns = {
                    if (tunnel == null) {
                        current = current.copy(phase = "secure_dns")
                        stage = ConnectionStage.DNS_SERVER
                        val doh = DoHServer("https://dns.filter-service.example/dns-query/${account.optString("dns_token")}")
                        stage = ConnectionStage.ANDROID_INTERFACE
                        val resolver = InetAddress.getByName(DnsProbe.resolver)
                        val fd = Builder()
                            .setSession(getString(R.string.app_name))
                            .addAddress(InetAddress.getByName("10.111.222.1"), 32)
                            .addDnsServer(resolver)
                            .addRoute(resolver, 32)
                            .establish() ?: throw SecurityException("VPN not allowed")
                        tunnel = fd
                        stage = ConnectionStage.DNS_ENGINE
                        session = DnsSession.connect(fd.fd, doh, Protector { protect(it.toInt()) })
                    }
                    if (connecting) current = current.copy(phase = "dns_check")
                    stage = ConnectionStage.DNS_REPLY
                    AndroidDnsProbe.run(getSystemService(ConnectivityManager::class.java))
                },
                reportPolicy = {
                    val policy = ManagedPolicy(this)
                    policy.receive(PhoneApi.call("android", policy.report(), token))
                },
            )
            cached = check.status
            if (rounds.isShutdown) return
            val diagnostics = ConnectionDiagnostics(this)
            check.accountFailure?.let { diagnostics.record(failureCode(ConnectionStage.ACCOUNT, it)) }
                ?: diagnostics.clear()
            current = PhoneStatus(
                running = true,
                checkedAt = SystemClock.elapsedRealtime(),
                allowance = check.status.optString("allowance", "unknown"),
                internetPaused = check.status.optBoolean("internet_paused"),
                accountFresh = check.accountFailure == null,
            )
        } catch (error: Exception) {
            close()
            if (rounds.isShutdown) return
            ConnectionDiagnostics(this).record(failureCode(stage, error))
            current = PhoneStatus(error = failureWord(stage, error))
        } finally {
            val policy = ManagedPolicy(this)
            runCatching { policy.enforce() }.exceptionOrNull()?.let(policy::recordFailure)
        }
    }

    private fun failureCode(stage: ConnectionStage, error: Throwable) =
        connectionFailureCode(stage, error, (error as? PhoneApiException)?.httpStatus ?: 0)

    private fun shutDown() {
        rounds.shutdownNow()
        close()
    }

    @Synchronized
    private fun close() {
        session?.disconnect()
        session = null
        runCatching { tunnel?.close() }
        tunnel = null
    }

    override fun onRevoke() {
        shutDown()
        super.onRevoke()
    }

    override fun onDestroy() {
        shutDown()
        super.onDestroy()
    }

    companion object {
        /** What the dashboard shows; it reads this about once a second. */
        @Volatile
        var current = PhoneStatus()
    }
}

/**
 * The word the dashboard knows for a failed round: the account's own reason where it has one,
 * "lockdown" when Android did not allow the tunnel, else the stage's word.
 */
internal fun failureWord(stage: ConnectionStage, error: Throwable): String = when {
    stage == ConnectionStage.ACCOUNT ->
        (error as? PhoneApiException)?.reason
            ?.takeIf { it in setOf("device_removed", "verify_email", "try_later", "service_unavailable") }
            ?: "account_connection"
    stage == ConnectionStage.ANDROID_INTERFACE && error is SecurityException -> "lockdown"
    stage == ConnectionStage.DNS_SERVER || stage == ConnectionStage.DNS_REPLY -> "dns_check"
    else -> "secure_dns_connection"
}
