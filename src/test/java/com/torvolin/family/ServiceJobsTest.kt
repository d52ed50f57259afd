package com.torvolin.family

import android.app.Activity
import android.app.AlertDialog.BUTTON_POSITIVE
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.widget.EditText
import com.torvolin.family.stubs.ServiceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The filtering service, and the managed phone. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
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
