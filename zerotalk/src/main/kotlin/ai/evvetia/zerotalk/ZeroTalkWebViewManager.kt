/*
 * Builds one JavaScript-enabled WebView and routes main-frame load failures, renderer loss, and
 * camera or microphone requests to callbacks set by its owner. It also turns Kotlin calls into
 * script text that runs in the page. Messages from the page arrive only through the handler added
 * in loadURL, and a permission request stays held until notifyPermission answers its type.
 */
package ai.evvetia.zerotalk

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Owns the WebView that holds the widget page ([cdnBaseUrl]`/mobile.html`), the JS bridge into
 * it and the page's load, renderer and permission events. Calls into the page go through
 * `window.ZeroTalkBridge?.<name>(<JSON arguments>)`, a no-op while the page has no bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
class ZeroTalkWebViewManager(context: Context, private val cdnBaseUrl: String) : WidgetLifecycleBridge {

    val webView: WebView = WebView(context)

    /**
     * Unset callbacks drop their event, so set them before loadURL.
     */
    var onPageFinished: (() -> Unit)? = null
    var onLoadFailed: (() -> Unit)? = null
    var onRenderProcessGone: (() -> Unit)? = null
    var onPermissionRequested: ((type: String) -> Unit)? = null

    /** Permission requests of the page, held by type until the host answers. */
    private val heldPermissions = mutableMapOf<String, PermissionRequest>()

    init {
        // evaluateJavascript and the injected interface both need JavaScript on; DOM storage gives
        // the page localStorage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                onPageFinished?.invoke()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // A failed image or script leaves the page usable; only the page itself counts.
                if (request.isForMainFrame) onLoadFailed?.invoke()
            }

            // A WebView whose renderer is gone cannot be reused, so a later boot needs a new one.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                onRenderProcessGone?.invoke()
                // Handled: the host app lives on without the renderer.
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Video wins over audio: a request for both is held as "camera", and a request for
                // neither is denied at once.
                val type = when {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources -> "camera"
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources -> "microphone"
                    else -> return request.deny()
                }
                // Only one request per type is held: put returns the older one, which is denied so
                // it does not stay pending.
                heldPermissions.put(type, request)?.deny()
                onPermissionRequested?.invoke(type)
            }
        }
    }

    fun loadURL(url: String, onMessage: (String) -> Unit) {
        // Added before loadUrl because an injected interface only shows up in the page from the
        // next load onward.
        webView.addJavascriptInterface(BridgeHandler(onMessage), BridgeHandler.NAME)
        Logger.debug("[WebView] loading the widget from $cdnBaseUrl")
        webView.loadUrl(url)
    }

    fun evaluateJavascript(js: String) {
        webView.evaluateJavascript(js, null)
    }

    fun setTheme(tokens: Map<String, String>) = callBridge("setTheme", JSONObject(tokens).toString())

    fun sendLanguage(code: String) = callBridge("sendLanguage", JSONObject.quote(code))

    fun notifyPermission(type: String, granted: Boolean) {
        // The request is removed first, so a second answer for the same type reaches only the
        // page. A grant gives every resource the request asked for.
        heldPermissions.remove(type)?.let { if (granted) it.grant(it.resources) else it.deny() }
        callBridge("notifyPermission", JSONObject.quote(type), granted.toString())
    }

    fun sendSafeArea(top: Double, right: Double, bottom: Double, left: Double) =
        callBridge("sendSafeArea", top.toString(), right.toString(), bottom.toString(), left.toString())

    /** [resultJson] is JSON text that the SDK built, passed on as an object literal. */
    fun resolveCallback(callbackId: String, resultJson: String) =
        callBridge("resolveCallback", JSONObject.quote(callbackId), resultJson)

    fun rejectCallback(callbackId: String, reason: String) =
        callBridge("rejectCallback", JSONObject.quote(callbackId), JSONObject.quote(reason))

    override fun dispatchPageHide() = evaluateJavascript("window.dispatchEvent(new Event('pagehide'))")

    override fun dispatchOnline() = evaluateJavascript("window.dispatchEvent(new Event('online'))")

    override fun onPause() = webView.onPause()

    override fun onResume() = webView.onResume()

    fun stopAndClear() {
        // Blanking the page ends the widget's scripts but keeps this WebView and its interface.
        webView.stopLoading()
        webView.loadUrl("about:blank")
    }

    fun destroy() {
        webView.removeJavascriptInterface(BridgeHandler.NAME)
        (webView.parent as? ViewGroup)?.removeView(webView)
        // The WebView is detached first, as the platform asks before destroy.
        webView.destroy()
    }

    /**
     * Each argument must already be a JS literal; for example, four Double strings give
     * sendSafeArea(24.0, 0.0, 16.0, 0.0).
     */
    private fun callBridge(name: String, vararg jsonArgs: String) =
        evaluateJavascript("window.ZeroTalkBridge?.$name(${jsonArgs.joinToString(", ")})")
}
