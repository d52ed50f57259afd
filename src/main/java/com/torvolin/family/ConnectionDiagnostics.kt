/*
 * Saves the last failure code, the network type and the time in private preferences, and formats
 * them into a plain-text report. Before record runs, report shows an empty code, "Unknown"
 * connection and a time of epoch 0.
 */
package com.torvolin.family

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.text.DateFormat
import java.util.Date

internal class ConnectionDiagnostics(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("connection-diagnostics", Context.MODE_PRIVATE)
    private val cm = context.getSystemService(ConnectivityManager::class.java)

    val code get() = prefs.getString("code", "").orEmpty()

    /**
     * Removes all three values, so report falls back to its defaults.
     */
    fun clear() = prefs.edit().clear().apply()

    fun record(code: String) {
        val capabilities = cm.allNetworks.mapNotNull(cm::getNetworkCapabilities)
        // Checks every network, not only the active one, and Wi-Fi takes priority over mobile data
        // when both exist.
        val network = when {
            capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> "Wi-Fi"
            capabilities.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> "Mobile data"
            else -> "Other or offline"
        }
        // apply saves in the background, but the new values are readable in this process at once.
        prefs.edit().putString("code", code).putString("network", network).putLong("time", System.currentTimeMillis()).apply()
    }

    fun report() = buildString {
        appendLine("Acme DNS 0.4.5-early-access")
        appendLine("${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("Last failure: $code")
        appendLine("Connection: ${prefs.getString("network", "Unknown")}")
        appendLine("Time: ${DateFormat.getDateTimeInstance().format(Date(prefs.getLong("time", 0)))}")
        append("No account details or browsing history included.")
    }
}
