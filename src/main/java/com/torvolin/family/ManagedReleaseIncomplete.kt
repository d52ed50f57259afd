package com.torvolin.family

/**
 * Carries the packages that stayed suspended after a release was attempted.
 */
class ManagedReleaseIncomplete(val packages: Set<String>) :
    Exception("Android did not release every app")
