/*
 * These are the states phoneDisplay picks from a PhoneStatus report.
 */
package com.torvolin.family

enum class PhoneDisplay {
    OFF,
    CONNECTING,
    ACTIVE,
    PARENT_PAUSED,
    ALLOWANCE_PAUSED,
    ACCOUNT_UNAVAILABLE,
    FAILED,
}
