package com.torvolin.family

/**
 * What the account allows right now: filtering, a used-up free allowance, or a parent's pause.
 */
enum class FilteringPolicy {
    ACTIVE,
    FREE_EXHAUSTED,
    PARENT_PAUSED,
}
