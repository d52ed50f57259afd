package com.torvolin.family

import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.EditText
import android.widget.Spinner
import com.google.zxing.client.android.Intents
import com.torvolin.family.stubs.ServiceStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The jobs, each from its start: MainActivity, a link, the service as Android starts it, provisioning. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private var service: ServiceController<FilterService>? = null

    @Before
    fun start() {
        ServiceStandIn.start()
        FilterService.current = PhoneStatus()
    }

    @After
    fun stop() {
        service?.destroy()
    }

    private fun launch(intent: Intent? = null, state: Bundle? = null): Activity =
        Robolectric.buildActivity(MainActivity::class.java, intent).let { if (state == null) it.setup() else it.setup(state) }.get()

    private fun Activity.chooseAge(label: String) {
        val spinner = window.decorView.first(Spinner::class.java)!!
        waitUntil { spinner.adapter != null }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label })
        waitUntil { true }
    }

    private fun Activity.signInAs(email: String, pin: String?, password: String = PASSWORD) {
        field(R.string.email_label).setText(email)
        field(R.string.password_label).setText(password)
        pin?.let { field(R.string.parent_pin).setText(it) }
        click(R.string.sign_in_connect)
    }

    @Test
    fun startShowsWelcomeAndKeepsTheScreenAcrossRecreation() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        listOf(R.string.app_name, R.string.new_welcome, R.string.scan_qr, R.string.protect_phone, R.string.setup_kid_phone)
            .forEach { assertNotNull(controller.get().view(it)) }
        controller.get().click(R.string.parent_choice)
        controller.recreate()
        assertNotNull(controller.get().view(R.string.open_parent_home))
        controller.get().onBackPressed()
        assertNotNull(controller.get().view(R.string.new_welcome))
        // A saved screen name the app does not know falls back to the welcome screen.
        assertNotNull(launch(state = Bundle().apply { putString("screen", "NOWHERE") }).view(R.string.new_welcome))
    }

    @Test
    fun protectThisPhoneSignsInAndStartsFiltering() {
        val activity = launch()
        activity.click(R.string.protect_phone)
        assertNull(activity.view(R.string.parent_pin))
        waitUntil { activity.window.decorView.first(Spinner::class.java)!!.adapter != null }
        activity.chooseAge("9 to 15")
        activity.signInAs(EMAIL, null, "wrong password")
        waitUntil { activity.view(R.string.login_error) != null }
        activity.signInAs(EMAIL, null)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(PhoneAccount(activity).read().has("device_id"))
        assertEquals(activity.getString(R.string.connection_consent), dialog().message())
        dialog().press(BUTTON_POSITIVE)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val started = shadowOf(activity).nextStartedService
        assertEquals(FilterService::class.java.name, started.component!!.className)
        assertTrue(PhoneAccount(activity).read().getBoolean("enabled"))
        service = Robolectric.buildService(FilterService::class.java, started).create().startCommand(0, 1)
        waitUntil(Duration.ofSeconds(1)) { activity.view(R.string.filtering_on) != null }
        assertEquals("PERSONAL", PhoneAccount(activity).read().getString("mode"))
    }

    @Test
    fun kidPhoneAsksForAParentPin() {
        val activity = launch()
        activity.click(R.string.setup_kid_phone)
        activity.click(R.string.managed_setup)
        assertEquals(activity.getString(R.string.managed_setup_help), dialog().message())
        dialog().press(BUTTON_NEGATIVE)
        activity.chooseAge("Under 9")
        activity.signInAs(EMAIL, "123")
        assertNotNull(activity.view(R.string.check_fields))
        activity.signInAs(EMAIL, "246810")
        waitUntil { PhoneAccount(activity).read().has("device_id") }
        val account = PhoneAccount(activity).read()
        assertEquals("KID_NORMAL", account.getString("mode"))
        assertFalse(account.toString().contains("246810"))
        assertTrue(PhoneAccount(activity).checkPin("246810".toCharArray()))
        assertEquals(1, ServiceStandIn.deviceCount(EMAIL))
    }

    @Test
    fun pairsFromLinksAndTypedCodes() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("swearguard://pair#short")))
        assertEquals(context().getString(R.string.qr_invalid), dialog().message())
        dialog().press(BUTTON_POSITIVE)
        val typed = dialog()
        (shadowOf(typed).view as EditText).setText("not a code")
        typed.press(BUTTON_POSITIVE)
        assertEquals(context().getString(R.string.pair_code_invalid), (shadowOf(typed).view as EditText).error)

        val parent = launch(Intent(Intent.ACTION_VIEW, Uri.parse("swearguard://parent-pair#${deviceCode("parent-pair")}")))
        val opened = shadowOf(parent).nextStartedActivity
        assertEquals(ParentActivity::class.java.name, opened.component!!.className)
        assertEquals(43, opened.getStringExtra("parent_code")!!.length)

        val code = deviceCode()
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.kidfilter.example/pair#$code")))
        assertEquals(activity.getString(R.string.pair_confirm), dialog().message())
        dialog().press(BUTTON_NEGATIVE)
        waitUntil { PhoneAccount(activity).read().has("device_id") }
        assertEquals("PERSONAL", PhoneAccount(activity).read().getString("mode"))
    }

    @Test
    fun scannedCodeSetsUpAKidPhone() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(R.string.scan_qr)
        val scan = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, "swearguard://pair#${deviceCode()}"))
        dialog().press(BUTTON_POSITIVE)
        controller.recreate()
        val activity = controller.get()
        assertNotNull(activity.view(R.string.pair_ready))
        activity.chooseAge("Keep current rules")
        activity.field(R.string.parent_pin).setText("135790")
        activity.click(R.string.pair_phone)
        waitUntil { PhoneAccount(activity).read().has("device_id") }
        assertEquals("KID_NORMAL", PhoneAccount(activity).read().getString("mode"))
        assertEquals(1, ServiceStandIn.deviceCount(EMAIL))
    }

    @Test
    fun dashboardShowsStatusDetailsAndStops() {
        registerPhone(SetupMode.PERSONAL)
        ConnectionDiagnostics(context()).record("SG-DNS-REPLY-TIMEOUT")
        // A status report older than 90 seconds no longer counts.
        FilterService.current = PhoneStatus(running = true, checkedAt = SystemClock.elapsedRealtime() - 95_000, allowance = "available")
        val activity = launch()
        waitUntil { activity.view(R.string.stale_connection) != null }
        assertNotNull(activity.window.decorView.find(activity.getString(R.string.last_failure, "SG-DNS-REPLY-TIMEOUT")))
        activity.click(R.string.connection_details)
        assertTrue(dialog().message().contains("Last failure: SG-DNS-REPLY-TIMEOUT"))
        dialog().press(BUTTON_POSITIVE)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("SG-DNS-REPLY-TIMEOUT"))
        FilterService.current = PhoneStatus(running = true, checkedAt = SystemClock.elapsedRealtime(), allowance = "available")
        waitUntil(Duration.ofSeconds(1)) { activity.view(R.string.filtering_on) != null }
        assertNull(activity.view(R.string.connection_details))
        activity.click(R.string.keep_on)
        assertEquals(activity.getString(R.string.always_on_help), dialog().message())
        activity.click(R.string.stop_filtering)
        assertEquals(PhoneStatus(), FilterService.current)
        assertFalse(PhoneAccount(activity).read().getBoolean("enabled"))
        assertEquals(FilterService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test
    fun kidPhoneActionsAskForTheParentPin() {
        registerPhone(SetupMode.KID_NORMAL, "246810")
        FilterService.current = PhoneStatus(running = true, checkedAt = SystemClock.elapsedRealtime(), allowance = "available")
        val activity = launch()
        fun stopWith(pin: String) {
            activity.click(R.string.stop_filtering)
            (shadowOf(dialog()).view as EditText).setText(pin)
            dialog().press(BUTTON_POSITIVE)
        }
        stopWith("111111")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.pin_error) }
        assertTrue(FilterService.current.running)
        stopWith("246810")
        waitUntil { !FilterService.current.running }
        assertFalse(PhoneAccount(activity).read().getBoolean("enabled"))
    }

    @Test
    fun accountPagesOpenInTheBrowser() {
        val activity = launch()
        activity.click(R.string.create_account)
        assertEquals(AccountPage.REGISTER.url, shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity.application).checkActivities(true)
        activity.click(R.string.plans_subscription)
        assertEquals(activity.getString(R.string.browser_missing), ShadowToast.getTextOfLatestToast())
    }

    private fun startFiltering() {
        service?.destroy()
        FilterService.current = PhoneStatus()
        service = Robolectric.buildService(FilterService::class.java, Intent(context(), FilterService::class.java))
            .create().startCommand(0, 1)
        waitUntil { !FilterService.current.connecting && (FilterService.current.running || FilterService.current.error.isNotEmpty()) }
    }

    @Test
    fun filterServiceChecksTheAccountAndProvesDns() {
        val device = registerPhone(SetupMode.PERSONAL)
        // The account's email address waits for verification.
        ServiceStandIn.account(EMAIL).put("verified", false)
        startFiltering()
        assertEquals("verify_email", FilterService.current.error)
        assertEquals("SG-ACCOUNT-VERIFY-EMAIL", ConnectionDiagnostics(context()).code)

        ServiceStandIn.account(EMAIL).put("verified", true)
        startFiltering()
        val status = FilterService.current
        assertTrue(status.running)
        assertEquals("available", status.allowance)
        assertEquals(PhoneDisplay.ACTIVE, phoneDisplay(status, SystemClock.elapsedRealtime()))
        assertEquals("", ConnectionDiagnostics(context()).code)
        assertFalse(ServiceStandIn.reports.getValue(device.getString("device_id")).getBoolean("managed"))
    }

    @Test
    fun managedPhoneTakesManagedControlsAndProvisioning() {
        val owner = ComponentName(context(), TorvoLinAdminReceiver::class.java)
        shadowOf(context().getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(owner)
        val device = registerPhone(SetupMode.KID_MANAGED, "246810")
        FilterService.current = PhoneStatus(running = true, checkedAt = SystemClock.elapsedRealtime(), allowance = "available")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun managedControls() {
            activity.click(R.string.managed_controls)
            (shadowOf(dialog()).view as EditText).setText("246810")
            dialog().press(BUTTON_POSITIVE)
            waitUntil { dialog().message().startsWith("Managed protection") || dialog().message().startsWith("Enable") }
        }
        managedControls()
        dialog().press(BUTTON_POSITIVE)
        assertTrue(ManagedPolicy(activity).active())
        managedControls()
        dialog().press(BUTTON_POSITIVE)
        assertTrue(ManagedPolicy(activity).report().getBoolean("parent_unlock"))
        startFiltering()
        assertTrue(ServiceStandIn.reports.getValue(device.getString("device_id")).getBoolean("managed"))

        val ask = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        val provisioning = Robolectric.buildActivity(ProvisioningActivity::class.java, ask).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(provisioning).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(provisioning).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        // Only a work profile allowed: fully managed cannot be asked for.
        ask.putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
            arrayListOf(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))
        val refused = Robolectric.buildActivity(ProvisioningActivity::class.java, ask).setup().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
    }
}
