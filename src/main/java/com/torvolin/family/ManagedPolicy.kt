/*
 * Runs a device-owner parental-control mode on the phone. enable applies lockdown settings and a
 * forced automatic clock, disable undoes them, and enforce suspends launcher apps during downtime
 * windows, when an app is blocked, or once its foreground time today reaches a limit. receive
 * stores the policy and timezone, and report sends state back. Every method shares the "managed"
 * SharedPreferences, which hold the active flag, the unlock deadline, the suspended and failures
 * sets, and the saved clock settings. enable, disable, unlockBriefly, enforce and endManagement
 * all hold one companion LOCK.
 */
package com.torvolin.family

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Process
import android.os.UserManager
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.inputmethod.InputMethodManager
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class ManagedPolicy(private val context: Context) {
    private val manager = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, TorvoLinAdminReceiver::class.java)
    private val prefs = context.getSharedPreferences("managed", Context.MODE_PRIVATE)

    fun isOwner(): Boolean = manager.isDeviceOwnerApp(context.packageName)
    /**
     * Both parts must hold, so losing device-owner status reports inactive even while the stored
     * flag is still true.
     */
    fun active(): Boolean = isOwner() && prefs.getBoolean("active", false)

    /**
     * check throws IllegalStateException unless the app is device owner and the account has
     * device_id and pin_hash with mode KID_MANAGED. The result is the Boolean from the final
     * commit. JVM monitors are reentrant, so the rollback call to disable can take LOCK again on
     * this thread.
     */
    fun enable(): Boolean = synchronized(LOCK) {
        check(isOwner())
        val account = PhoneAccount(context).read()
        check(account.has("device_id") && account.has("pin_hash") && account.optString("mode") == "KID_MANAGED")
        try {
            protectClock()
            // Lockdown is false, so network traffic is not blocked while the VPN is down.
            manager.setAlwaysOnVpnPackage(admin, context.packageName, false)
            manager.setUninstallBlocked(admin, context.packageName, true)
            // From R the app is exempted from user control individually; older releases fall back
            // to DISALLOW_APPS_CONTROL, which covers every app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.setUserControlDisabledPackages(admin, listOf(context.packageName))
            else manager.addUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
            manager.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_VPN)
            manager.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            manager.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                manager.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
            }
            // Resetting override_until to 0 cancels any brief unlock still running.
            prefs.edit().putBoolean("active", true).putLong("override_until", 0).commit()
        } catch (failure: Exception) {
            // Roll back whatever was applied before the failure
            runCatching { disable() }.exceptionOrNull()?.let { failure.addSuppressed(it) }
            throw failure
        }
    }

    /**
     * unsuspend runs first and throws ManagedReleaseIncomplete if any app stays suspended. That
     * aborts here, before any restriction is cleared and while active is still true.
     */
    fun disable(): Boolean = synchronized(LOCK) {
        check(isOwner())
        unsuspend()
        // A null package turns the always-on VPN off.
        manager.setAlwaysOnVpnPackage(admin, null, false)
        manager.setUninstallBlocked(admin, context.packageName, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.setUserControlDisabledPackages(admin, emptyList())
        else manager.clearUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
        listOf(UserManager.DISALLOW_CONFIG_VPN, UserManager.DISALLOW_SAFE_BOOT, UserManager.DISALLOW_ADD_USER)
            .forEach { manager.clearUserRestriction(admin, it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            manager.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
        }
        restoreClock()
        prefs.edit().putBoolean("active", false).commit()
    }

    private fun protectClock() {
        // The pre-management values are captured only once. When enforce calls this again, it
        // therefore does not overwrite the saved originals with the forced values.
        if (!prefs.getBoolean("clock_saved", false)) {
            val autoBefore = Settings.Global.getInt(context.contentResolver, Settings.Global.AUTO_TIME, 1) != 0
            val required = manager.getAutoTimeRequired()
            // Below P the restriction is not read and counts as not set.
            val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                manager.getUserRestrictions(admin).getBoolean(UserManager.DISALLOW_CONFIG_DATE_TIME)
            prefs.edit()
                .putBoolean("clock_saved", true)
                .putBoolean("clock_auto_before", autoBefore)
                .putBoolean("clock_required_before", required)
                .putBoolean("clock_restricted_before", restricted)
                .commit()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.setAutoTimeEnabled(admin, true)
        else {
            manager.setGlobalSetting(admin, Settings.Global.AUTO_TIME, "1")
            manager.setAutoTimeRequired(admin, true)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
        }
        // enforce checks this marker and reapplies clock protection whenever it is missing.
        prefs.edit().putBoolean("clock_protected", true).commit()
    }

    private fun restoreClock() {
        // With no snapshot there is nothing to restore, so the clock settings are left as they
        // are.
        if (!prefs.getBoolean("clock_saved", false)) return
        val restrictionBefore = prefs.getBoolean("clock_restricted_before", false)
        // The date/time restriction is only lifted if it was not already set before management
        // began.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !restrictionBefore) {
            manager.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.setAutoTimeEnabled(admin, prefs.getBoolean("clock_auto_before", true))
        } else {
            manager.setAutoTimeRequired(
                admin, prefs.getBoolean("clock_required_before", false))
            manager.setGlobalSetting(admin, Settings.Global.AUTO_TIME,
                if (prefs.getBoolean("clock_auto_before", true)) "1" else "0")
        }
        // Clearing every key lets the next protectClock take a fresh snapshot.
        prefs.edit()
            .remove("clock_saved")
            .remove("clock_protected")
            .remove("clock_auto_before")
            .remove("clock_required_before")
            .remove("clock_restricted_before")
            .commit()
    }

    /**
     * 15 * 60_000 = 900,000 ms, so a call at time t keeps enforce releasing apps until t +
     * 900,000. The deadline is saved before unsuspend, so it stays set even if unsuspend throws.
     */
    fun unlockBriefly() = synchronized(LOCK) {
        check(isOwner())
        prefs.edit()
            .putLong("override_until", System.currentTimeMillis() + 15 * 60_000)
            .commit()
        unsuspend()
    }

    /**
     * Any packages Android would not release stay in "suspended" and are also written to
     * "failures". check throws if the commit fails.
     */
    private fun unsuspend() {
        val current = prefs.getStringSet("suspended", emptySet()).orEmpty()
        releaseManagedPackages(
            packages = current,
            setSuspended = { packages ->
                manager.setPackagesSuspended(admin, packages, false)
            },
            saveResult = { remaining ->
                check(prefs.edit().putStringSet("suspended", remaining)
                    .putStringSet("failures", remaining).commit())
            },
        )
    }

    /**
     * Only MODE_ALLOWED counts; a default or other mode gives false.
     */
    fun usageAccess(): Boolean {
        return context.getSystemService(AppOpsManager::class.java)
            .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    /**
     * Returns package and label pairs for launcher apps, minus this app, core system packages, the
     * default dialer, SMS app, home app and every input method. Labels are cut to 100 chars, the
     * first label per package is kept, and the list is sorted case-insensitively and capped at
     * 250. Apps beyond the 250th are neither reported nor suspended by enforce.
     */
    fun inventory(): List<Pair<String, String>> {
        val pm = context.packageManager
        val system = mutableSetOf(context.packageName, "android", "com.android.settings", "com.android.systemui")
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage?.let(system::add)
        Telephony.Sms.getDefaultSmsPackage(context)?.let(system::add)
        pm.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            ?.activityInfo?.packageName?.let(system::add)
        context.getSystemService(InputMethodManager::class.java)
            .inputMethodList.forEach { system.add(it.packageName) }
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filterNot { it.activityInfo.packageName in system }
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString().take(100) }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase(Locale.ROOT) }
            .take(250)
    }

    /**
     * The app list is only filled while managed. parent_unlock is true while the unlock deadline
     * lies in the future.
     */
    fun report(): JSONObject =
        JSONObject().put("managed", active())
            .put("usage_access", usageAccess())
            .put("applied_revision", prefs.getInt("applied_revision", 0))
            .put("parent_unlock", prefs.getLong("override_until", 0) > System.currentTimeMillis())
            .put("apps", JSONArray().apply {
                if (active()) inventory().forEach {
                    put(JSONObject().put("package", it.first).put("name", it.second))
                }
            })
            .put("failures", JSONArray(prefs.getStringSet("failures", emptySet()).orEmpty().toList()))

    /**
     * A reply without android_policy changes nothing. A missing timezone becomes UTC, and policy
     * and timezone are committed together.
     */
    fun receive(reply: JSONObject) {
        val policy = reply.optJSONObject("android_policy") ?: return
        val timezone = reply.optString("timezone", "UTC")
        // Rejects an unknown zone before it is stored
        ZoneId.of(timezone)
        prefs.edit().putString("policy", policy.toString())
            .putString("timezone", timezone)
            .commit()
    }

    /**
     * A live unlock deadline only releases apps and skips the policy entirely.
     */
    fun enforce(): Unit = synchronized(LOCK) {
        if (!active()) return
        if (!prefs.getBoolean("clock_protected", false)) protectClock()
        if (prefs.getLong("override_until", 0) > System.currentTimeMillis()) {
            unsuspend()
            return
        }
        // With no stored policy, "{}" yields no downtime and no app rules. Every previously
        // suspended app is then released.
        val policy = JSONObject(prefs.getString("policy", "{}")!!)
        val now = ZonedDateTime.now(ZoneId.of(prefs.getString("timezone", "UTC")))
        val downtimes = policy.optJSONArray("downtime") ?: JSONArray()
        // Each entry needs a days array (0 = Monday to 6 = Sunday, from dayOfWeek.value - 1) and
        // "HH:mm" start and end strings. A 22:00–07:00 window listing Monday also covers Tuesday
        // before 07:00, since inDowntime checks the previous day.
        val inDowntime = (0 until downtimes.length()).any { index ->
            val entry = downtimes.getJSONObject(index)
            val days = entry.getJSONArray("days").let { array -> (0 until array.length()).map(array::getInt).toSet() }
            // Example: Wednesday 21:30 gives day 2 and minute 21*60 + 30 = 1290.
            inDowntime(now.dayOfWeek.value - 1, now.hour * 60 + now.minute,
                days, minute(entry.getString("start")), minute(entry.getString("end")))
        }
        val usage = if (usageAccess()) usageToday(now) else emptyMap()
        val apps = policy.optJSONObject("apps") ?: JSONObject()
        val inventory = inventory().map { it.first }
        // During downtime every inventory app is suspended. Otherwise an app is suspended if it is
        // blocked, or if its limit is positive and today's usage is at least the limit; a
        // 30-minute limit trips at 1,800,000 ms.
        val suspend = inventory.filter { packageName ->
            val app = apps.optJSONObject(packageName)
            inDowntime || app?.optBoolean("blocked") == true ||
                (app != null && app.optInt("minutes") > 0 &&
                    (usage[packageName] ?: 0L) >= app.optInt("minutes") * 60_000L)
        }.toSet()
        val managedBefore = prefs.getStringSet("suspended", emptySet()).orEmpty()
        // Apps suspended on an earlier run that no longer qualify are released.
        val release = managedBefore - suspend
        val failures = linkedSetOf<String>()
        if (release.isNotEmpty()) {
            // setPackagesSuspended returns the packages it could not change. Those are gathered
            // into failures in insertion order.
            failures += manager.setPackagesSuspended(admin, release.toTypedArray(), false)
        }
        if (suspend.isNotEmpty()) {
            failures += manager.setPackagesSuspended(admin, suspend.toTypedArray(), true)
        }
        // Packages that could not be released stay recorded as suspended
        prefs.edit()
            .putStringSet("suspended", suspend + (release intersect failures))
            .putStringSet("failures", failures)
            .commit()
        // The revision is marked applied only when nothing failed, and either no app has a time
        // limit or usage access is granted. Without usage access, limits count nothing.
        if (failures.isEmpty() && (apps.keys().asSequence().none {
            apps.getJSONObject(it).optInt("minutes") > 0
        } || usageAccess())) {
            prefs.edit().putInt("applied_revision", policy.optInt("revision")).commit()
        }
    }

    /**
     * ManagedReleaseIncomplete is skipped because unsuspend already stored the exact packages in
     * failures. Any other error replaces failures with one generic message.
     */
    fun recordFailure(error: Throwable) {
        if (error is ManagedReleaseIncomplete) return
        prefs.edit().putStringSet("failures", setOf("Android could not apply phone controls")).commit()
    }

    /**
     * disable runs first while the app is still owner, since it checks isOwner. If it throws,
     * device ownership is kept.
     */
    fun endManagement() = synchronized(LOCK) {
        disable()
        manager.clearDeviceOwnerApp(context.packageName)
    }

    /**
     * Walks the usage events while tracking a single foreground package, adding each closed
     * interval to that package. A resume closes the previous app's interval; a pause of the
     * current app or the screen going non-interactive closes it too.
     */
    private fun usageToday(now: ZonedDateTime): Map<String, Long> {
        val start = now.toLocalDate().atStartOfDay(now.zone).toInstant().toEpochMilli()
        val end = now.toInstant().toEpochMilli()
        // Look back a day so an app already in the foreground at midnight is counted
        val events = context.getSystemService(UsageStatsManager::class.java)
            .queryEvents(start - 24 * 60 * 60_000, end)
        val result = linkedMapOf<String, Long>()
        var current: String? = null
        var started = start
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    // Starts are clamped to midnight. An app resumed at 23:50 yesterday and paused
                    // at 00:20 counts 1,200,000 ms. Intervals that end before midnight come out
                    // negative and add 0.
                    current?.let { result[it] = (result[it] ?: 0L) + (event.timeStamp - started.coerceAtLeast(start)).coerceAtLeast(0) }
                    current = event.packageName
                    started = event.timeStamp
                }
                UsageEvents.Event.ACTIVITY_PAUSED,
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> {
                    if (event.eventType == UsageEvents.Event.SCREEN_NON_INTERACTIVE ||
                        event.packageName == current
                    ) {
                        current?.let { result[it] = (result[it] ?: 0L) + (event.timeStamp - started.coerceAtLeast(start)).coerceAtLeast(0) }
                        current = null
                    }
                }
            }
        }
        // An app still in the foreground is counted up to now.
        current?.let { result[it] = (result[it] ?: 0L) + (end - started.coerceAtLeast(start)).coerceAtLeast(0) }
        return result
    }

    companion object {
        /**
         * A companion object is shared by every ManagedPolicy instance, so all of them serialize
         * on this one lock.
         */
        private val LOCK = Any()
    }
}

// A window with end <= start runs past midnight; its early part belongs to the previous day
fun inDowntime(day: Int, minute: Int, days: Set<Int>, start: Int, end: Int): Boolean =
    if (end > start) day in days && minute in start until end
    else day in days && minute >= start || ((day + 6) % 7) in days && minute < end

/**
 * Parses "HH:mm" into minutes after midnight, for example "07:30" gives 450. A non-numeric part
 * throws NumberFormatException, and a missing colon throws an index error.
 */
fun minute(time: String): Int = time.split(':').let { it[0].toInt() * 60 + it[1].toInt() }
