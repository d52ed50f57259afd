package com.torvolin.family

import android.app.Activity
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The parent home: the parent portal, linking this phone from a parent code, and linking the home
 * Wi-Fi's address to the parent's account.
 */
class ParentActivity : Activity() {
    private val jobs = Executors.newSingleThreadExecutor()
    private lateinit var message: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(32))
        }
        val root = ScrollView(this).apply {
            setBackgroundColor(Color.rgb(244, 248, 245))
            addView(column)
        }
        setContentView(root)
        applyNativeInsets(window, root)
        text(column, R.string.parent_choice, 30f, ink, true)
        // The parent signs in and sets the rules in the portal; its session cookie serves the rest.
        column.addView(WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(PORTAL)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(480)))
        intent.getStringExtra("parent_code")?.let { code ->
            val card = card(column)
            text(card, R.string.link_phone_body, 15f)
            button(card, R.string.link_phone, true) { linkPhone(code) }
        }
        button(column, R.string.link_home_wifi, false) { linkHomeWifi() }
        message = TextView(this).apply {
            textSize = 16f
            setTextColor(ink)
            setPadding(0, dp(12), 0, 0)
        }
        column.addView(message)
    }

    override fun onDestroy() {
        jobs.shutdown()
        super.onDestroy()
    }

    private fun cookie() = CookieManager.getInstance().getCookie(PORTAL).orEmpty()

    private fun JSONObject.clientToken() = optString("client_token").takeIf { it.isNotEmpty() }

    private fun linkPhone(code: String) {
        val cookie = cookie()
        val token = PhoneAccount(this).read().clientToken()
        message.setText(R.string.working)
        jobs.execute {
            val result = runCatching {
                PhoneApi.parentContext(cookie, token).optBoolean("authenticated") &&
                    PhoneApi.parentPhone(cookie, JSONObject().put("parent_code", code)).optBoolean("linked")
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                message.setText(when {
                    result.getOrNull() == true -> R.string.phone_linked
                    result.isSuccess -> R.string.portal_sign_in_first
                    else -> when ((result.exceptionOrNull() as? PhoneApiException)?.reason) {
                        "pairing_expired" -> R.string.pair_expired
                        "sign_in_required" -> R.string.portal_sign_in_first
                        "try_later" -> R.string.rate_error
                        else -> R.string.link_failed
                    }
                })
            }
        }
    }

    private fun linkHomeWifi() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val network = HomeWifi.current(cm)
        if (network == null) {
            message.setText(R.string.join_home_wifi)
            return
        }
        val cookie = cookie()
        val account = PhoneAccount(this).read()
        message.setText(R.string.working)
        jobs.execute {
            val current = { HomeWifi.current(cm) == network }
            val result = runCatching {
                val http = HomeIpHttp(network, cookie, account.clientToken()) {
                    if (!current()) throw HomeIpFailure("connection_changed")
                }
                performHomeIpUpdate(account.has("device_id"), current, http::context, http::submit)
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                val failure = result.exceptionOrNull()
                message.setText(when ((failure as? HomeIpFailure)?.reason) {
                    null -> if (failure == null) R.string.home_wifi_linked else R.string.link_failed
                    "sign_in_required" -> R.string.portal_sign_in_first
                    "verify_email" -> R.string.verify_error
                    "account_mismatch" -> R.string.home_wifi_other_account
                    "connection_changed" -> R.string.home_wifi_changed
                    "not_updated" -> R.string.home_wifi_not_updated
                    "invalid_response" -> R.string.home_wifi_invalid
                    else -> R.string.link_failed
                })
            }
        }
    }

    private companion object {
        const val PORTAL = "${HomeIpHttp.ORIGIN}/dashboard"
    }
}
