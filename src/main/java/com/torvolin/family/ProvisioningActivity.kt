/*
 * Answers the system's provisioning-mode query and then shows a parent-facing disclosure once this
 * app owns the device. For the mode query, it picks fully managed device, or cancels if the
 * offered modes exclude it. In all other cases it confirms ownership, then waits for "Continue"
 * before opening MainActivity. Every path sets a result before finish().
 */
package com.torvolin.family

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

class ProvisioningActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (intent.action == DevicePolicyManager.ACTION_GET_PROVISIONING_MODE) {
            val supported = intent.getIntegerArrayListExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES,
            )
            // A null list counts as no restriction, so only an explicit list that lacks fully
            // managed mode cancels.
            if (supported != null && DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE !in supported) {
                setResult(RESULT_CANCELED)
                finish()
                return
            }
            setResult(
                RESULT_OK,
                Intent().putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                    DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                ),
            )
            finish()
            return
        }
        // Ownership is checked only here, since the mode query runs before this app owns anything.
        if (!ManagedPolicy(this).isOwner()) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("TorvoLin managed phone")
            .setMessage(
                "A parent will link this phone, set a PIN, and choose its rules. Managed protection keeps " +
                    "TorvoLin installed and on. Parents can set app limits and bedtime. Calls remain available. " +
                    "No restrictions are applied until the parent finishes setup in the app.",
            )
            .setPositiveButton("Continue") { _, _ ->
                setResult(RESULT_OK)
                // The result is set before finish() so the caller receives RESULT_OK.
                finish()
                startActivity(Intent(this, MainActivity::class.java))
            }
            .setCancelable(false)
            .show()
    }
}
