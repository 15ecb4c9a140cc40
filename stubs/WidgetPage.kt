/*
 * Stand-in for the widget page: the web messenger that the CDN serves as
 * `<cdnBaseUrl>/mobile.html?options=…`, run by the WebView's renderer. Under Robolectric no page
 * runs, so this shadow of WebView plays the page's side of the bridge: on a load of mobile.html it
 * reads the options and answers `ready` as the widget does, through the object the SDK registered
 * as `ZeroTalkNative`; it keeps every script the SDK runs in the page, in order, and lets its
 * caller post any other message as the page would.
 */
package ai.evvetia.zerotalk.stubs

import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WidgetPage : ShadowWebView() {

    @field:RealObject
    lateinit var webView: WebView

    /** The options the SDK loaded the page with. */
    var options: JSONObject? = null
        private set

    /** Every script the SDK ran in the page, oldest first. */
    val scripts = mutableListOf<String>()

    /** The session this page hands out in its `ready`. */
    val sessionToken = "st-" + UUID.randomUUID()

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        if (!url.substringBefore('?').endsWith("/mobile.html")) return
        current = this
        options = JSONObject(URLDecoder.decode(url.substringAfter("options="), "UTF-8"))
        // Ready is posted synchronously, before loadUrl returns, whereas a real WebView loads
        // asynchronously and the page answers later.
        if (!holdReady) ready()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Scripts are only recorded here; no JavaScript runs.
        scripts += script
    }

    /** The widget's `ready`: a new session token, and the visitor it was given or a new one. */
    fun ready(extra: JSONObject = JSONObject()) {
        val opts = options ?: return
        extra.put("session_token", sessionToken)
        val visitor = opts.optString("visitor_id").ifEmpty {
            if (opts.has("memberId")) "" else UUID.randomUUID().toString()
        }
        if (visitor.isNotEmpty()) extra.put("visitor_id", visitor)
        post("ready", extra)
    }

    /** Posts a message as the page does: `window.ZeroTalkNative.postMessage(json)`. */
    fun post(type: String, payload: JSONObject = JSONObject(), callbackId: String? = null) {
        val bridge = getJavascriptInterface(NATIVE_NAME) ?: error("the page has no $NATIVE_NAME")
        val envelope = JSONObject().put("type", type).put("payload", payload)
        if (callbackId != null) envelope.put("callbackId", callbackId)
        // The bridge method runs on the caller's thread here, while in a real WebView the page's
        // calls arrive on a background thread.
        bridge.javaClass.methods
            .first { it.name == "postMessage" && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .invoke(bridge, envelope.toString())
    }

    companion object {
        const val NATIVE_NAME = "ZeroTalkNative"

        /** The page last loaded. */
        @JvmStatic
        var current: WidgetPage? = null

        /** When set, a load answers nothing until the caller calls [ready]. */
        @JvmStatic
        var holdReady = false
    }
}
