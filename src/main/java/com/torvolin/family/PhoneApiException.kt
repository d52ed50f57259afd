/*
 * Carries a short failure reason and the HTTP status, which defaults to zero.
 */
package com.torvolin.family

class PhoneApiException(
    val reason: String,
    val httpStatus: Int = 0,
) : Exception("Phone API request did not succeed")
