/*
 * Holds the parent-context reply fields that gate a home IP update.
 */
package com.torvolin.family

data class HomeIpContext(
    val csrf: String,
    val authenticated: Boolean,
    val verified: Boolean,
    val accountMatches: Boolean,
)
