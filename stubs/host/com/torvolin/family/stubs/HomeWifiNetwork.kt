// Stand-in for a phone's home Wi-Fi: Robolectric's Network cannot open connections, so this one goes
// through the JDK, and it is listed as the active, validated Wi-Fi network.
package com.torvolin.family.stubs

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.URL
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class HomeWifiNetwork : Network(ConnectivityManager.TYPE_WIFI) {
    /**
     * Uses the JDK's default route; Android's Network binds the connection to itself.
     */
    override fun openConnection(url: URL): URLConnection = url.openConnection()

    companion object {
        /** Makes a HomeWifiNetwork the active network of cm, and returns it. */
        fun join(cm: ConnectivityManager): HomeWifiNetwork {
            val network = HomeWifiNetwork()
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            shadowOf(cm).setActiveNetworkInfo(info)
            shadowOf(cm).addNetwork(network, info)
            shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            return network
        }
    }
}
