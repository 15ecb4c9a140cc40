/*
 * Runs full boots through HostTest and the page shadow. It checks, in order, what the host records
 * in events: boot results, errors given to onError, and what reaches the page or the local
 * backend.
 */
package ai.evvetia.zerotalk

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import ai.evvetia.zerotalk.stubs.WidgetPage
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class BootTest : HostTest() {

    @Test
    fun bootLoadsTheWidgetAndKeepsItsSession() {
        boot()
        assertEquals(listOf<Any>(BootStatus.Success), events)
        assertTrue(page().webView.url!!.startsWith("$CDN/mobile.html?options="))
        assertEquals("pk_test_host1234", page().options!!.getString("pluginKey"))
        val visitor = VisitorStore.load(app)!!
        assertTrue(visitor.matches(Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")))
        assertTrue("window.ZeroTalkBridge?.setTheme(${JSONObject(ZeroTalkThemeTokens.light)})" in page().scripts)
    }

    @Test
    fun identifyErrorInReadyGoesToOnErrorAndBootStillSucceeds() {
        // Held so the test can send its own ready carrying an identify_error.
        WidgetPage.holdReady = true
        boot()
        page().ready(JSONObject().put("identify_error", JSONObject().put("code", 404.0).put("message", "no member")))
        idle()
        // The code sent as 404.0 arrives as Int 404 and is reported before Success, which it does
        // not stop.
        assertEquals(listOf(ZeroTalkError.BridgeError(404, "no member"), BootStatus.Success), events)
    }

    @Test
    fun bootFailuresReportTheirCause() {
        boot(config().copy(pluginKey = "sk_live_1"))
        // Set after the first boot and left on, so each later boot fails only through its own
        // trigger, never by reaching ready.
        WidgetPage.holdReady = true
        boot()
        post("error", JSONObject().put("code", 401).put("message", "bad key"))
        boot()
        page().webViewClient.onReceivedError(page().webView, mainFrame, error)
        boot(config(bootTimeoutSeconds = 2.0))
        // With a two-second timeout, 1999 ms leave only the three earlier failures; the next
        // millisecond brings BootTimeout.
        idle(1_999)
        assertEquals(3, events.size)
        idle(1)
        boot()
        // A renderer lost during boot fails it as LoadFailed, the same as a main-frame load error.
        page().webViewClient.onRenderProcessGone(page().webView, gone)
        idle()
        assertEquals(
            listOf(
                BootStatus.Failed(ZeroTalkError.InvalidConfig),
                BootStatus.Failed(ZeroTalkError.BridgeError(401, "bad key")),
                BootStatus.Failed(ZeroTalkError.LoadFailed),
                BootStatus.Failed(ZeroTalkError.BootTimeout),
                BootStatus.Failed(ZeroTalkError.LoadFailed),
            ),
            events,
        )
    }

    @Test
    fun rendererGoneAfterBootIsAnErrorAndBootWorksAgain() {
        boot()
        // After success, the lost renderer goes to onError as LoadFailed rather than as a
        // BootStatus, and the next boot succeeds without shutdown.
        page().webViewClient.onRenderProcessGone(page().webView, gone)
        boot()
        assertEquals(listOf(BootStatus.Success, ZeroTalkError.LoadFailed, BootStatus.Success), events)
    }

    @Test
    fun aSecondBootSendsTheStoredVisitorFromTheDefaultBase() {
        boot()
        val visitor = VisitorStore.load(app)
        ZeroTalk.shutdown()
        // A null cdnBaseUrl falls back to DEFAULT_CDN_BASE_URL, both in the URL and in the
        // manager's "loading the widget from" log. The stored visitor is sent as visitor_id.
        boot(config(cdnBaseUrl = null))
        assertEquals(visitor, page().options!!.getString("visitor_id"))
        assertTrue(page().webView.url!!.startsWith(ZeroTalkURLBuilder.DEFAULT_CDN_BASE_URL + "/mobile.html"))
        val base = ShadowLog.getLogsForTag("ZeroTalkSDK").last { "loading the widget" in it.msg }.msg
        assertTrue(base.endsWith(ZeroTalkURLBuilder.DEFAULT_CDN_BASE_URL))
    }

    @Test
    fun pushTokenGoesToTheBackendWithTheSession() {
        boot()
        ZeroTalk.initPushToken("fcm-1")
        idle()
        val got = server.awaitPushToken()!!
        assertEquals("fcm-1", got.body.getString("token"))
        assertEquals("fcm", got.body.getString("platform"))
        assertEquals("pk_test_host1234", got.body.getString("plugin_key"))
        // The session token from the page's ready travels twice: in the body as session_token and
        // in the X-Session-Token header.
        assertEquals(page().sessionToken, got.body.getString("session_token"))
        assertEquals(page().sessionToken, got.sessionTokenHeader)
    }

    @Test
    fun pushTokenBeforeReadyIsHeldAndSentOnceWithTheSession() {
        WidgetPage.holdReady = true
        boot()
        ZeroTalk.initPushToken("early")
        idle()
        // Nothing arrives within a second before ready. After ready one token does, and the last
        // wait shows it was sent only once.
        assertNull(server.awaitPushToken(1))
        page().ready()
        idle()
        assertEquals(page().sessionToken, server.awaitPushToken()!!.sessionTokenHeader)
        assertNull(server.awaitPushToken(1))
    }

    /**
     * isForMainFrame true is what makes the manager report the error; the same error on a
     * subresource would be ignored.
     */
    private val mainFrame = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(CDN)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private val gone = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }
}
