/*
 * Names each connection stage and the short code used in failure codes.
 */
package com.torvolin.family

internal enum class ConnectionStage(val code: String) {
    ACCOUNT("ACCOUNT"),
    DNS_SERVER("DNS-SERVER"),
    ANDROID_INTERFACE("ANDROID"),
    DNS_ENGINE("ENGINE"),
    DNS_REPLY("DNS-REPLY"),
    SERVICE("SERVICE")
}
