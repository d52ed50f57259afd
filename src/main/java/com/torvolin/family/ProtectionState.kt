/*
 * These are the outcomes protectionState can return, from NOT_CONFIGURED to VERIFIED.
 */
package com.torvolin.family

enum class ProtectionState {
    NOT_CONFIGURED,
    OFF,
    UNKNOWN,
    OFFLINE,
    VERIFIED,
    PAUSED,
    FREE_EXHAUSTED,
}
