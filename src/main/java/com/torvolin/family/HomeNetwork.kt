package com.torvolin.family

/**
 * Plain Android-free snapshot of exactly what the home-Wi-Fi classifier reads.
 */
data class HomeNetwork<T>(
    val network: T,
    val wifi: Boolean,
    val cellular: Boolean,
    val vpn: Boolean,
    val internet: Boolean,
    val validated: Boolean,
    val captive: Boolean,
)
