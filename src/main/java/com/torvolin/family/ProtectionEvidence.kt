/*
 * Holds the facts protectionState weighs; the defaults describe an unpaired device, which gives
 * NOT_CONFIGURED.
 */
package com.torvolin.family

data class ProtectionEvidence(
    val accountPaired: Boolean = false,
    val filterRunning: Boolean = false,
    val networkAvailable: Boolean = false,
    val policy: FilteringPolicy = FilteringPolicy.ACTIVE,
    val lastVerifiedAtMs: Long? = null,
    val latestProbeSucceeded: Boolean = false,
)
