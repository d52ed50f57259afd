package com.torvolin.family

/**
 * How this app stands toward the phone: its device owner, or an ordinary app.
 */
enum class ManagementRole {
    DEVICE_OWNER,
    UNMANAGED,
}
