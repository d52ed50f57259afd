package com.torvolin.family

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torvolin.family.stubs.ServiceStandIn
import java.time.Duration
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

const val EMAIL = "parent@example.com"
const val PASSWORD = "correct horse"

/** Runs the main looper (and its clock, by step) until condition holds. */
fun waitUntil(step: Duration = Duration.ofMillis(50), condition: () -> Boolean) {
    // The deadline is in real time, so a condition that never holds fails after 30 seconds instead
    // of looping forever.
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        // Advancing the looper clock lets delayed posts run; the sleep gives background threads
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(20)
    }
}

fun View.find(text: String): View? = when {
    // A content description counts when it begins with the text and a dot; otherwise a TextView
    // must show exactly the text, and children are searched depth first.
    contentDescription?.startsWith("$text.") == true -> this
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
    else -> null
}

fun <T : View> View.first(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).first(type) }
    else -> null
}

/**
 * Hidden views are treated as absent.
 */
fun Activity.view(text: Int): View? = window.decorView.find(getString(text))?.takeIf { it.isShown }

fun Activity.click(text: Int) {
    checkNotNull(view(text)) { "No ${getString(text)}" }.performClick()
    // Idling runs whatever the click posted before the caller looks at the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The sign-in form's field under the given caption. */
fun Activity.field(caption: Int): EditText = findViewById(view(caption)!!.labelFor)

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun AlertDialog.press(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.message(): String = shadowOf(this).message.toString()

/** Registers this phone with the service as the app's sign-in does. */
fun registerPhone(mode: SetupMode, pin: String = ""): JSONObject {
    val account = PhoneAccount(RuntimeEnvironment.getApplication())
    val prepared = account.prepare("Test phone", mode, pin.toCharArray())
    val request = JSONObject().put("email", EMAIL).put("password", PASSWORD).put("device_name", "Test phone")
        .put("age", "teen").put("dns_token", prepared.getString("dns_token"))
        .put("client_token", prepared.getString("client_token"))
    // The setup request carries the tokens prepare created, and the reply completes the account
    // before it is read back.
    account.completeSetup(prepared, PhoneApi.call("setup", request))
    return account.read()
}

fun deviceCode(kind: String = "pair"): String =
    ServiceStandIn.issueCode(ServiceStandIn.signIn(EMAIL, PASSWORD)!!, kind)

fun context(): Context = RuntimeEnvironment.getApplication()
