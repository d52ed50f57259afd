package com.torvolin.family

/**
 * Carries the packages that stayed suspended after a release was attempted.
 */
class ManagedReleaseIncomplete(val packages: Set<String>) :
    Exception("Android did not release every app")

/**
 * Asks Android to release packages; setSuspended returns the ones it could not release, which go to
 * saveResult and, when any remain, into the thrown ManagedReleaseIncomplete.
 */
internal fun releaseManagedPackages(
    packages: Set<String>,
    setSuspended: (Array<String>) -> Array<String>,
    saveResult: (Set<String>) -> Unit,
) {
    val remaining = setSuspended(packages.toTypedArray()).toSet()
    saveResult(remaining)
    if (remaining.isNotEmpty()) throw ManagedReleaseIncomplete(remaining)
}
