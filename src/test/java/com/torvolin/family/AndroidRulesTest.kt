package com.torvolin.family

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Process
import android.os.UserManager
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** PhoneAccount's PIN and token rules, and ManagedPolicy's app limits and restrictions. */
@RunWith(RobolectricTestRunner::class)
class AndroidRulesTest {
    @Test
    fun parentPinIsCheckedAgainstItsHash() {
        val account = PhoneAccount(context())
        assertFalse(account.checkPin("123456".toCharArray()))
        val prepared = account.prepare("Kid", SetupMode.KID_NORMAL, "123456".toCharArray())
        assertFalse(prepared.toString().contains("123456"))
        account.completeSetup(prepared, JSONObject().put("device_id", "d-1").put("device_name", "Kid's phone"))
        assertEquals("Kid's phone", account.read().getString("device_name"))
        assertTrue(account.checkPin("123456".toCharArray()))
        assertFalse(account.checkPin("123457".toCharArray()))
        assertFalse(account.checkPin(CharArray(0)))
        assertFalse(account.prepare("Mine", SetupMode.PERSONAL, CharArray(0)).has("pin_hash"))
    }

    @Test
    fun dnsTokenIsKeptAndClientTokenRenewed() {
        val account = PhoneAccount(context())
        val first = account.prepare("Phone", SetupMode.PERSONAL, CharArray(0))
        assertTrue(isExistingDnsToken(first.getString("dns_token")))
        assertTrue(isExistingDnsToken(first.getString("client_token")))
        assertFalse(account.read().has("dns_token"))
        account.completeSetup(first, JSONObject().put("device_id", "d-1"))
        val again = account.prepare("Phone", SetupMode.PERSONAL, CharArray(0))
        assertEquals(first.getString("dns_token"), again.getString("dns_token"))
        assertNotEquals(first.getString("client_token"), again.getString("client_token"))
        account.update { it.put("dns_token", "too-short") }
        assertTrue(isExistingDnsToken(account.prepare("Phone", SetupMode.PERSONAL, CharArray(0)).getString("dns_token")))
    }

    @Test
    fun managedPolicyAppliesLimitsDowntimeAndUnlock() {
        val context = context()
        val admin = ComponentName(context, TorvoLinAdminReceiver::class.java)
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        val apps = listOf("com.games.blocked", "com.video.limited", "com.books.free")
        apps.forEach { app ->
            val info = ApplicationInfo().apply { packageName = app }
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = app; applicationInfo = info })
            shadowOf(context.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = app; name = "$app.Main"; applicationInfo = info }
                    nonLocalizedLabel = app
                },
            )
        }
        val account = PhoneAccount(context)
        account.completeSetup(account.prepare("Kid", SetupMode.KID_MANAGED, "246810".toCharArray()), JSONObject().put("device_id", "d-1"))
        val policy = ManagedPolicy(context)
        policy.enable()
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        // 40 minutes in the foreground today, against a 30 minute limit.
        val zone = listOf("UTC", "Etc/GMT-12").first { ZonedDateTime.now(ZoneId.of(it)).hour >= 1 }
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .addEvent("com.video.limited", System.currentTimeMillis() - 40 * 60_000, UsageEvents.Event.ACTIVITY_RESUMED)
        fun receive(downtime: JSONArray) = policy.receive(JSONObject().put("timezone", zone).put("android_policy", JSONObject()
            .put("revision", 7).put("downtime", downtime)
            .put("apps", JSONObject().put("com.games.blocked", JSONObject().put("blocked", true))
                .put("com.video.limited", JSONObject().put("minutes", 30)))))
        fun suspended() = apps.filter { dpm.isPackageSuspended(admin, it) }

        receive(JSONArray())
        policy.enforce()
        assertEquals(listOf("com.games.blocked", "com.video.limited"), suspended())
        assertEquals(7, policy.report().getInt("applied_revision"))
        receive(JSONArray().put(JSONObject().put("days", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6))).put("start", "00:00").put("end", "00:00")))
        policy.enforce()
        assertEquals(apps, suspended())
        policy.unlockBriefly()
        policy.enforce()
        assertEquals(emptyList<String>(), suspended())
        assertTrue(policy.report().getBoolean("parent_unlock"))
    }

    @Test
    fun managedPolicyOnAndroid10LocksAppControlsUntilDisabled() {
        val context = context()
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(context, TorvoLinAdminReceiver::class.java))
        val account = PhoneAccount(context)
        account.completeSetup(account.prepare("Kid", SetupMode.KID_MANAGED, "246810".toCharArray()), JSONObject().put("device_id", "d-1"))
        val policy = ManagedPolicy(context)
        val user = context.getSystemService(UserManager::class.java)
        val sdk = Build.VERSION.SDK_INT
        // Before Android 11 the app's own controls are locked with a user restriction.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            policy.enable()
            assertTrue(user.hasUserRestriction(UserManager.DISALLOW_APPS_CONTROL))
            policy.disable()
            assertEquals(emptyList<String>(), user.userRestrictions.keySet().filter(user.userRestrictions::getBoolean))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
