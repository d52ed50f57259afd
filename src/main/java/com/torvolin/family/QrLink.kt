/*
 * Parses scanned or pasted text into a pairing kind and 43-character base64url code. Bare codes
 * always count as DEVICE.
 */
package com.torvolin.family

data class QrLink(val kind: Kind, val code: String) {
    enum class Kind { DEVICE, PARENT }

    companion object {
        private val link = Regex("^(?:https://links\\.kidfilter\\.example/|swearguard://)(pair|parent-pair)#([A-Za-z0-9_-]{43})$")
        private val code = Regex("^[A-Za-z0-9_-]{43}$")

        fun parse(value: String): QrLink? =
            link.matchEntire(value.trim())?.let {
                // Group 1 selects the kind and group 2 is the code.
                QrLink(if (it.groupValues[1] == "pair") Kind.DEVICE else Kind.PARENT, it.groupValues[2])
            }

        // Accepts either a full QR link or a bare 43-character base64url pairing code.
        fun parsePasted(value: String): QrLink? =
            parse(value) ?: value.trim().takeIf(code::matches)?.let { QrLink(Kind.DEVICE, it) }
    }
}
