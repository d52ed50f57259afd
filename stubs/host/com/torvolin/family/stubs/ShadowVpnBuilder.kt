// Stand-in for Android's VPN subsystem, which Robolectric lacks: establish() hands back a descriptor and
// lists a VPN network whose link properties name the builder's DNS server, and tells the registered
// network callbacks. The host has no tunnel, so routes and DNS servers are only recorded (Android's
// own builder refuses the loopback resolver that runs here use).
package com.torvolin.family.stubs

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val dnsServers = mutableListOf<InetAddress>()

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder = builder.also { dnsServers += address }

    /**
     * Ignores the route; Android's builder throws IllegalArgumentException on an invalid one.
     */
    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder = builder

    /**
     * Never null here, unlike Android's, which gives null for an unprepared app.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val service = ReflectionHelpers.getField<VpnService>(builder, "this$0")
        val cm = shadowOf(service.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(VPN_NETWORK)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        val properties = LinkProperties().also { link -> dnsServers.forEach { link.addDnsServer(it) } }
        cm.setLinkProperties(network, properties)
        cm.networkCallbacks.forEach {
            it.onAvailable(network)
            it.onLinkPropertiesChanged(network, properties)
        }
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private companion object {
        const val VPN_NETWORK = 100
    }
}
