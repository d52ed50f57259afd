/*
 * Finds a VPN network whose DNS servers include the probe resolver, then sends a DNS probe bound
 * to that network. A network callback and a one-time scan of current networks both feed select,
 * which stores the match and releases the latch. run waits up to 8 seconds for a match, then
 * retries the probe every 200 ms for up to 12 seconds. The callback is unregistered on every exit.
 */
package com.torvolin.family

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object AndroidDnsProbe {
    fun run(cm: ConnectivityManager) {
        val ready = CountDownLatch(1)
        val selected = AtomicReference<Network?>()

        fun select(network: Network, properties: LinkProperties?) {
            if (properties?.dnsServers?.any { it.hostAddress == DnsProbe.resolver } == true) {
                selected.set(network)
                ready.countDown()
            }
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                select(network, linkProperties)
            }

            override fun onLost(network: Network) {
                // Clears the selection only if it still points at the lost network, so losing an
                // unrelated network keeps the current choice.
                selected.compareAndSet(network, null)
            }
        }
        // Default requests carry NOT_VPN, which would exclude VPNs, so it is removed before asking
        // for VPN transport.
        val request = NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
        cm.registerNetworkCallback(request, callback)
        try {
            // Also checks VPNs that already exist, not only those the callback reports.
            cm.allNetworks
                .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
                .forEach { network -> select(network, cm.getLinkProperties(network)) }
            if (!ready.await(8, TimeUnit.SECONDS)) error("Android DNS network not ready")
            var lastError: IOException? = null
            val deadline = SystemClock.elapsedRealtime() + 12_000
            while (SystemClock.elapsedRealtime() < deadline) {
                selected.get()?.let { network ->
                    try {
                        // Each attempt gets at most 3 seconds or the time left, never below 1 ms;
                        // with 1.5 seconds left the timeout is 1,500 ms.
                        DnsProbe.run(minOf(3_000, (deadline - SystemClock.elapsedRealtime()).toInt().coerceAtLeast(1))) { socket ->
                            network.bindSocket(socket)
                        }
                        return
                    } catch (error: IOException) {
                        lastError = error
                    }
                }
                Thread.sleep(200)
            }
            // If no attempt ran, for example because the network was lost, a generic error is
            // thrown instead.
            throw lastError ?: IOException("Android DNS route did not become usable")
        } finally {
            cm.unregisterNetworkCallback(callback)
        }
    }
}
