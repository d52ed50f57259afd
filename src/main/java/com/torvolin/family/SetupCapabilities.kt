/*
 * Bundles three booleans about setup, with no logic of its own.
 */
package com.torvolin.family

data class SetupCapabilities(
    val needsParentControls: Boolean,
    val eligibleForWholeDevicePolicies: Boolean,
    val needsDeviceOwnerEnrollment: Boolean,
)
