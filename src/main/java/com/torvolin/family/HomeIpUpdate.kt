package com.torvolin.family

/**
 * Returns the home Wi-Fi network only when the ACTIVE network is Wi-Fi, has
 * internet, is not cellular and not captive. Without a VPN the active network
 * itself must also be validated; under a VPN exactly one usable Wi-Fi network
 * must exist among all networks.
 */
fun <T> selectHomeWifi(active: HomeNetwork<T>?, networks: List<HomeNetwork<T>>): T? {
    // A null active network, or one that is not plain Wi-Fi with internet, yields null before the
    // list is examined.
    if (active?.wifi != true || active.cellular || !active.internet || active.captive) return null
    if (!active.vpn) return if (selectHomeWifiUsable(active)) active.network else null
    // A VPN on top of the active Wi-Fi: accept only when exactly one
    // non-VPN Wi-Fi network proves itself usable.
    return networks
        .filter(::selectHomeWifiUsable)
        .singleOrNull()
        ?.network
}

private fun <T> selectHomeWifiUsable(network: HomeNetwork<T>): Boolean =
    network.wifi && !network.cellular && !network.vpn &&
        network.internet && network.validated && !network.captive

@Throws(HomeIpFailure::class)
fun performHomeIpUpdate(
    requiresAccountMatch: Boolean,
    current: () -> Boolean,
    context: () -> HomeIpContext,
    submit: (String) -> Unit,
) {
    if (!current()) throw HomeIpFailure("connection_changed")
    val state = context()
    // A blank CSRF cannot be submitted, so it is treated like a missing session.
    if (!state.authenticated || state.csrf.isBlank()) throw HomeIpFailure("sign_in_required")
    if (!state.verified) throw HomeIpFailure("verify_email")
    if (requiresAccountMatch && !state.accountMatches) throw HomeIpFailure("account_mismatch")
    // Checked again after the context fetch because the network can change while it runs; the
    // submit only happens on the same network.
    if (!current()) throw HomeIpFailure("connection_changed")
    submit(state.csrf)
}
