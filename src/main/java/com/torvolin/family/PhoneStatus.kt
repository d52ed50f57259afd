/*
 * Holds one phone status report; phoneDisplay checks its fields in a fixed priority order.
 */
package com.torvolin.family

data class PhoneStatus(
    val running: Boolean = false,
    val checkedAt: Long = 0,
    val allowance: String = "unknown",
    val error: String = "",
    val internetPaused: Boolean = false,
    val connecting: Boolean = false,
    val phase: String = "",
    val accountFresh: Boolean = true,
)
