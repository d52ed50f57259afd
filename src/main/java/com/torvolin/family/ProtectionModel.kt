/*
 * Derives setup capabilities, a protection state and a phone display state from plain inputs, and
 * checks a token format. Each mapping is a when chain in which the first matching branch wins, so
 * branch order sets priority. Time checks take the current time as an argument instead of reading
 * a clock.
 */
package com.torvolin.family

const val VERIFICATION_MAX_AGE_MS = 300_000L

/**
 * Filtering is on for every mode except PERSONAL; KID_MANAGED goes to whole-device policies with
 * DEVICE_OWNER and to enrollment otherwise.
 */
fun capabilities(mode: SetupMode, role: ManagementRole): SetupCapabilities {
    val filtering = mode != SetupMode.PERSONAL
    return SetupCapabilities(
        needsParentControls = filtering,
        eligibleForWholeDevicePolicies = mode == SetupMode.KID_MANAGED && role == ManagementRole.DEVICE_OWNER,
        needsDeviceOwnerEnrollment = mode == SetupMode.KID_MANAGED && role != ManagementRole.DEVICE_OWNER,
    )
}

fun protectionState(evidence: ProtectionEvidence, nowMs: Long): ProtectionState = when {
    !evidence.accountPaired -> ProtectionState.NOT_CONFIGURED
    evidence.policy == FilteringPolicy.FREE_EXHAUSTED -> ProtectionState.FREE_EXHAUSTED
    evidence.policy == FilteringPolicy.PARENT_PAUSED -> ProtectionState.PAUSED
    !evidence.networkAvailable -> ProtectionState.OFFLINE
    !evidence.filterRunning -> ProtectionState.OFF
    evidence.lastVerifiedAtMs == null -> ProtectionState.UNKNOWN
    // A probe counts only if it succeeded and its time lies between 0 and nowMs. For example, with
    // nowMs 1_000_000, a check at 600_000 is 400_000 old, which is over 300_000, so the result is
    // UNKNOWN.
    !evidence.latestProbeSucceeded ||
        evidence.lastVerifiedAtMs < 0 ||
        evidence.lastVerifiedAtMs > nowMs ->
        ProtectionState.UNKNOWN
    nowMs - evidence.lastVerifiedAtMs > VERIFICATION_MAX_AGE_MS -> ProtectionState.UNKNOWN
    else -> ProtectionState.VERIFIED
}

/**
 * matches needs the whole value to be exactly 43 letters, digits, underscores or hyphens.
 */
fun isExistingDnsToken(value: String): Boolean =
    Regex("[A-Za-z0-9_-]{43}").matches(value)

fun phoneDisplay(status: PhoneStatus, now: Long): PhoneDisplay = when {
    status.connecting -> PhoneDisplay.CONNECTING
    status.error.isNotEmpty() -> PhoneDisplay.FAILED
    !status.running -> PhoneDisplay.OFF
    // A status report counts only while it is less than 90 seconds old.
    status.checkedAt <= now && now - status.checkedAt < 90_000L -> when {
        !status.accountFresh -> PhoneDisplay.ACCOUNT_UNAVAILABLE
        status.internetPaused -> PhoneDisplay.PARENT_PAUSED
        // Any other allowance, including the default "unknown", gives ALLOWANCE_PAUSED.
        status.allowance in setOf("available", "unlimited") -> PhoneDisplay.ACTIVE
        else -> PhoneDisplay.ALLOWANCE_PAUSED
    }
    else -> PhoneDisplay.FAILED
}
