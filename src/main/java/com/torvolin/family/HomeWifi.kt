/*
 * Reads Android connectivity capabilities into HomeNetwork snapshots and passes them to
 * selectHomeWifi to pick the home Wi-Fi Network.
 */
package com.torvolin.family

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

object HomeWifi {
    private fun snapshot(cm: ConnectivityManager, network: Network): HomeNetwork<Network>? {
        // A network with no capabilities yields null, so it is dropped from the list; an active
        // network without capabilities makes selectHomeWifi return null.
        val caps = cm.getNetworkCapabilities(network)
            ?: return null
        return HomeNetwork(
            network = network,
            wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            internet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            captive = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
        )
    }

    fun current(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork?.let { snapshot(cm, it) }
        val snapshots = cm.allNetworks.mapNotNull { snapshot(cm, it) }
        return selectHomeWifi(active, snapshots)
    }
}
