package ai.evvetia.zerotalk

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * JS → Native bridge handler.
 *
 * Installed via `WebView.addJavascriptInterface(handler, "ZeroTalkNative")`.
 * The `JavascriptInterface`-annotated method receives a single `String`
 * (JSON-encoded by the JS shim).
 *
 * **Thread discipline.** `@JavascriptInterface` callbacks run on a
 * WebView-owned background thread (not the main thread). The handler
 * dispatches `onMessage` to the main looper so ZeroTalk's state
 * machine stays on one thread.
 */
internal class BridgeHandler(private val onMessage: (raw: String) -> Unit) {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Without this annotation the method is not reachable from JS.
     */
    @JavascriptInterface
    @Suppress("unused") // Called from JS bridge via reflection
    fun postMessage(raw: String) {
        // The JS call returns before onMessage runs, so no result can flow back to JS from this
        // call.
        mainHandler.post { onMessage(raw) }
    }

    companion object {
        /**
         * Name the Kotlin side pins the JS shim to via
         * `window.ZeroTalkNative.postMessage(json)`.
         */
        const val NAME = "ZeroTalkNative"
    }
}
