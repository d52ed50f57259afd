package com.torvolin.family

/** The reason is a fixed code, never page text. */
class HomeIpFailure(val reason: String) : Exception("Home IP update did not complete")
