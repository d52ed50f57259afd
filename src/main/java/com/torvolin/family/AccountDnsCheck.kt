/*
 * Pairs an account status with the exception from reading the account, if any.
 */
package com.torvolin.family

internal data class AccountDnsCheck<T>(val status: T, val accountFailure: Exception?)
