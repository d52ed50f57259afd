package com.torvolin.family

import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.CookieManager
import android.webkit.WebView
import com.torvolin.family.stubs.HomeWifiNetwork
import com.torvolin.family.stubs.ServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentHomeTest {
    @Test
    fun parentHomeLinksThisPhoneAndTheHomeWifi() {
        ServiceStandIn.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.string.parent_choice)
        main.click(R.string.open_parent_home)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ParentActivity::class.java.name, opened.component!!.className)

        val code = deviceCode("parent-pair")
        val activity = Robolectric.buildActivity(ParentActivity::class.java, Intent(opened).putExtra("parent_code", code)).setup().get()
        val portal = activity.window.decorView.first(WebView::class.java)!!
        assertEquals("https://dns.family-filter.example/dashboard", shadowOf(portal).lastLoadedUrl)
        activity.click(R.string.link_home_wifi)
        assertNotNull(activity.view(R.string.join_home_wifi))
        activity.click(R.string.link_phone)
        // Without a service cookie in the WebView's cookie store, linking the phone stops at a
        // sign-in prompt.
        waitUntil { activity.view(R.string.portal_sign_in_first) != null }

        CookieManager.getInstance().setCookie("https://dns.family-filter.example/", ServiceStandIn.signIn(EMAIL, PASSWORD))
        activity.click(R.string.link_phone)
        waitUntil { activity.view(R.string.phone_linked) != null }
        assertEquals(1, ServiceStandIn.parentPhones[EMAIL])
        // Only once an active, validated Wi-Fi network is listed can the home Wi-Fi link get past
        // its join prompt.
        HomeWifiNetwork.join(activity.getSystemService(ConnectivityManager::class.java))
        activity.click(R.string.link_home_wifi)
        waitUntil { activity.view(R.string.home_wifi_linked) != null }
        // The home address recorded for the account is the loopback one, since the request came
        // from this machine.
        assertEquals("127.0.0.1", ServiceStandIn.homeIps[EMAIL])
    }
}
