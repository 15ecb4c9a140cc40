/*
 * Checks the traffic between ZeroTalk and the loaded page in both directions. Messages the page
 * posts must reach the listener as typed events, and host calls must turn into scripts run in the
 * page. A WebView permission request goes to the host as a named type, and the host's answer both
 * grants the original resources and is reported back to the page.
 */
package ai.evvetia.zerotalk

import android.content.res.Configuration
import android.net.Uri
import android.webkit.PermissionRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetEventsTest : HostTest() {

    @Test
    fun widgetEventsReachTheListener() {
        boot()
        post("unread", JSONObject().put("count", 3))
        post("route", JSONObject().put("view", "inbox"))
        post("error", JSONObject().put("code", 500).put("message", "down"))
        // An "error" message with a code and a message becomes a BridgeError with those values,
        // recorded after the earlier events in order.
        assertEquals(listOf(BootStatus.Success, "badge:3", "route:inbox", ZeroTalkError.BridgeError(500, "down")), events)
    }

    @Test
    fun unreadCountsThatAreNotWholeAndPositiveAreDropped() {
        boot()
        // -1 and 2.5 are dropped, while 4.0 is accepted and reported as the whole number 4.
        post("unread", JSONObject().put("count", -1))
        post("unread", JSONObject().put("count", 2.5))
        post("unread", JSONObject().put("count", 4.0))
        assertEquals(listOf<Any>(BootStatus.Success, "badge:4"), events)
    }

    @Test
    fun languageIdentifyAndLogoutRunInThePage() {
        boot()
        ZeroTalk.setLanguage(ZeroTalkLanguage.KOREAN)
        assertEquals("window.ZeroTalkBridge?.sendLanguage(\"ko\")", lastScript())
        ZeroTalk.identify("m-1", "h-1", mapOf("name" to "Ann"))
        // The member id, hash and profile are sent as keys member_id, hash and profile in a single
        // JSON object.
        assertEquals(
            "window.ZeroTalkBridge?.identify({\"member_id\":\"m-1\",\"hash\":\"h-1\",\"profile\":{\"name\":\"Ann\"}})",
            lastScript(),
        )
        ZeroTalk.logout()
        assertEquals("window.ZeroTalkBridge?.logout()", lastScript())
    }

    @Test
    fun themeTokensAndNightModeReachTheWidget() {
        boot()
        ZeroTalk.setTheme(mapOf("--zt-background" to "#000000"))
        assertEquals("window.ZeroTalkBridge?.setTheme({\"--zt-background\":\"#000000\"})", lastScript())
        // A copy of the current configuration is switched to night mode. The dark theme tokens are
        // then sent to the page as JSON.
        val night = Configuration(app.resources.configuration)
        night.uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        ZeroTalk.onConfigurationChanged(night)
        assertEquals("window.ZeroTalkBridge?.setTheme(${JSONObject(ZeroTalkThemeTokens.dark)})", lastScript())
    }

    @Test
    fun aPagePermissionRequestGoesToTheHostAndItsOutcomeBack() {
        boot()
        var granted: List<String>? = null
        // Records what the page is granted. deny() records an empty list.
        val request = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(CDN)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        }
        // A video-capture request reaches the listener under the type "camera".
        page().webChromeClient.onPermissionRequest(request)
        assertEquals("permission:camera", events.last())
        // Granting it passes back exactly the resources the request asked for and tells the page
        // the outcome.
        ZeroTalk.notifyPermission("camera", true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        assertEquals("window.ZeroTalkBridge?.notifyPermission(\"camera\", true)", lastScript())
    }
}
