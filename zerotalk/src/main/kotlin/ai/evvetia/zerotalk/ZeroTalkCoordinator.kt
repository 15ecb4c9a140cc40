/*
 * Coordinates an embedded web chat page: a state machine, a JavaScript bridge, file picking and
 * uploads. The state goes IDLE → BOOTING → HIDDEN ⇄ SHOWING, and returns to IDLE on shutdown, a
 * boot failure or timeout, or a dead render process. boot creates the web view manager, starts a
 * timeout coroutine, registers network and app lifecycle monitors, and loads the page. Every
 * parsed bridge message goes through handleBridgeMessage, and a READY message completes the boot.
 * For a file pick, the system picker is launched, handleActivityResult copies the chosen files
 * into the cache under opaque refs, and a later upload message hands one ref to a WorkManager
 * worker whose result is sent back to the page.
 */
package ai.evvetia.zerotalk

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.MainThread
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all state for one page instance; most public entry points first check state and return
 * silently when it does not match.
 */
class ZeroTalkCoordinator {

    /**
     * IDLE before boot and after any teardown; BOOTING until READY, an error or the timeout;
     * HIDDEN once the page is ready but off screen; SHOWING while the overlay is attached.
     */
    private var state: ZeroTalkSDKState = ZeroTalkSDKState.IDLE
    fun getState(): ZeroTalkSDKState = state

    private var config: ZeroTalkConfig? = null
    internal var webViewManager: ZeroTalkWebViewManager? = null
    private var overlayManager: ZeroTalkOverlayManager? = null
    /**
     * The boot callback, kept until the boot ends one way or another; firePendingCallback clears
     * it before invoking, so it runs at most once.
     */
    private var pendingCallback: ((BootStatus) -> Unit)? = null

    private var bootJob: Job? = null
    /**
     * Coroutines here run on the main dispatcher, and the SupervisorJob keeps a failing child from
     * cancelling its siblings, such as the timeout job.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var appContext: Context? = null
    /**
     * Held weakly so the coordinator does not keep an activity alive; it is set only by
     * showMessenger, and link opening and file picking give up when it is null or collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * A push token that arrived before READY; a later token replaces an earlier one, and
     * flushPendingPushToken sends it once the page is ready.
     */
    private var pendingPushToken: String? = null
    /**
     * The session token taken from the READY payload; it is passed to pushTokenSender and stays
     * null when the page sent none.
     */
    private var sessionToken: String? = null

    /**
     * Every listener call goes through get(), so events are dropped without error once the
     * listener has been collected.
     */
    var listenerRef: WeakReference<ZeroTalkListener>? = null

    /**
     * Set between launching the picker and handleActivityResult; a non-null value means a picker
     * result is still awaited.
     */
    private var pendingFilePickCallbackId: String? = null
    /**
     * Size limit and multi-select flag of that pending pick; handleActivityResult reads them when
     * the result comes in.
     */
    private var pendingFilePickMaxSize: Long = DEFAULT_MAX_BYTES
    private var pendingFilePickMultiple: Boolean = false

    /**
     * The coroutine staging picked files; stagingFilePickCallbackId names the callback it will
     * settle, so a newer pick can reject that callback as "cancelled".
     */
    private var activeFilePickJob: Job? = null
    private var stagingFilePickCallbackId: String? = null

    /**
     * Maps the "file-<uuid>" refs given to the page to their cache files; upload requests look
     * files up by ref.
     */
    internal val stagedFiles = mutableMapOf<String, File>()

    /**
     * Keyed by work request id so discardAllStagedFiles can detach observeForever observers, which
     * otherwise stay registered until the work finishes.
     */
    private val uploadObservers = mutableMapOf<UUID, Pair<LiveData<WorkInfo>, Observer<WorkInfo>>>()

    private var networkMonitor: ConnectivityMonitor? = null

    private var lifecycleMonitor: AppLifecycleMonitor? = null

    /**
     * Suppresses repeated identical statuses; it is reset to null on foreground and on teardown so
     * the next status always gets through.
     */
    private var lastEmittedStatus: ZeroTalkConnectionStatus? = null

    private var isAppInBackground: Boolean = false

    /**
     * Called as (token, apiBaseUrl, pluginKey, sessionToken); it is a var so it can be replaced.
     */
    internal var pushTokenSender: (String, String, String, String?) -> Unit = PushTokenSender

    internal var lifecycleBridgeForTest: WidgetLifecycleBridge? = null

    /**
     * Runs only from IDLE; any other state ignores the call without invoking the callback. A
     * config that fails validation is reported through the callback and leaves the state IDLE.
     */
    fun boot(context: Context, config: ZeroTalkConfig, callback: ((BootStatus) -> Unit)?) {
        if (state != ZeroTalkSDKState.IDLE) return

        val validationError = config.validate()
        if (validationError != null) {
            callback?.invoke(BootStatus.Failed(validationError))
            return
        }

        this.config = config
        // Set to BOOTING before the page loads, so a READY or ERROR message that arrives during
        // loading is accepted.
        state = ZeroTalkSDKState.BOOTING
        pendingCallback = callback

        // Only the application context is stored; visitor storage, theming, file staging and
        // WorkManager use it later.
        val ctx = context.applicationContext
        appContext = ctx

        val cdnBase = config.cdnBaseUrl ?: ZeroTalkURLBuilder.DEFAULT_CDN_BASE_URL
        val manager = ZeroTalkWebViewManager(ctx, cdnBase)
        manager.onPageFinished = { handlePageFinished() }
        manager.onLoadFailed = { handleLoadFailed() }
        manager.onRenderProcessGone = { handleRenderProcessGone() }
        manager.onPermissionRequested = { requestPermission(it) }
        webViewManager = manager

        // Seconds are converted to milliseconds and truncated, for example 2.5 → 2500 ms, the
        // default 15.0 → 15000 ms, and 0.0015 → 1 ms.
        val timeoutMs = ((config.bootTimeoutSeconds ?: DEFAULT_BOOT_TIMEOUT_SECONDS) * 1000).toLong()
        // Cancelled by READY, a boot ERROR, a load failure or a dead render process; if it fires
        // first, handleBootTimeout fails the boot.
        bootJob = scope.launch {
            delay(timeoutMs)
            handleBootTimeout()
        }

        // A failed registration is only logged, and the boot continues without connectivity or
        // foreground events.
        try {
            registerConnectivityMonitors(ctx)
        } catch (e: Exception) {
            Logger.debug("[boot] connectivity monitor registration failed: ${e.message}")
        }

        // Only anonymous sessions, where memberId is null, reuse a stored visitor id, so the same
        // visitor continues across launches; identified members load none.
        val visitorIdToLoad = if (config.memberId == null) VisitorStore.load(ctx) else null
        val url = ZeroTalkURLBuilder.buildURL(config, visitorIdToLoad)

        // Raw messages that BridgeMessage.parse rejects are dropped.
        manager.loadURL(url) { raw ->
            val msg = BridgeMessage.parse(raw)
            if (msg != null) handleBridgeMessage(msg)
        }
    }

    private fun registerConnectivityMonitors(ctx: Context) {
        val nm = NetworkMonitor(
            ctx,
            { onNetworkLost() },
            { onNetworkAvailable() },
        )
        nm.register()
        networkMonitor = nm

        val lm = AppLifecycleMonitor(
            { onEnterBackground() },
            { onEnterForeground() },
        )
        lm.register()
        lifecycleMonitor = lm
    }

    internal fun onEnterBackground() {
        // The flag is set before emitting, so emitConnectionStatus lets this DISCONNECTED through
        // and blocks later non-DISCONNECTED statuses while in the background.
        isAppInBackground = true
        val bridge = lifecycleBridge()
        bridge?.dispatchPageHide()
        bridge?.onPause()
        emitConnectionStatus(ZeroTalkConnectionStatus.DISCONNECTED)
    }

    internal fun onEnterForeground() {
        isAppInBackground = false
        // Clearing the dedup value means CONNECTING is delivered even if it was the last status
        // sent before going to the background.
        lastEmittedStatus = null
        val bridge = lifecycleBridge()
        bridge?.onResume()
        bridge?.dispatchOnline()
        emitConnectionStatus(ZeroTalkConnectionStatus.CONNECTING)
    }

    /**
     * The test bridge, when set, takes precedence over the web view manager.
     */
    private fun lifecycleBridge(): WidgetLifecycleBridge? = lifecycleBridgeForTest ?: webViewManager

    /**
     * Also resets the dedup value and the background flag, so a later boot starts with clean
     * connectivity state.
     */
    private fun teardownConnectivityMonitors() {
        networkMonitor?.unregister()
        networkMonitor = null
        lifecycleMonitor?.unregister()
        lifecycleMonitor = null
        lastEmittedStatus = null
        isAppInBackground = false
    }

    internal fun onNetworkLost() {
        emitConnectionStatus(ZeroTalkConnectionStatus.DISCONNECTED)
    }

    internal fun onNetworkAvailable() {
        emitConnectionStatus(ZeroTalkConnectionStatus.CONNECTING)
    }

    @MainThread
    private fun emitConnectionStatus(status: ZeroTalkConnectionStatus) {
        // Statuses go out only after READY; while the app is in the background only DISCONNECTED
        // passes, and repeats are dropped. For example, network available while in the background
        // is dropped, and going to the foreground then delivers CONNECTING.
        if (state != ZeroTalkSDKState.SHOWING && state != ZeroTalkSDKState.HIDDEN) return
        if (isAppInBackground && status != ZeroTalkConnectionStatus.DISCONNECTED) return
        if (lastEmittedStatus == status) return
        lastEmittedStatus = status
        listenerRef?.get()?.onConnectionStatusChanged(status)
    }

    fun showMessenger(activity: Activity) {
        // Showing works only from HIDDEN; a new overlay is built for each show and reuses the
        // already loaded web view.
        if (state != ZeroTalkSDKState.HIDDEN) return
        val manager = webViewManager ?: return

        val overlay = ZeroTalkOverlayManager()
        overlay.onInsetsChanged = SafeAreaReporter(activity, manager)
        // Back presses go through hideMessenger, so the state and the listener stay in step with
        // what is on screen.
        overlay.onBackPressed = { hideMessenger() }

        val shown = overlay.show(activity, manager.webView)
        // When the overlay cannot attach, the state stays HIDDEN, the overlay is discarded and the
        // listener receives LoadFailed.
        if (!shown) {
            listenerRef?.get()?.onError(ZeroTalkError.LoadFailed)
            return
        }

        state = ZeroTalkSDKState.SHOWING
        currentActivity = WeakReference(activity)
        overlayManager = overlay
        listenerRef?.get()?.onMessengerShow()
    }

    fun hideMessenger() {
        // The web view manager is kept, so a later showMessenger shows the same page again without
        // a new boot.
        if (state != ZeroTalkSDKState.SHOWING) return
        state = ZeroTalkSDKState.HIDDEN
        overlayManager?.hide()
        overlayManager = null
        listenerRef?.get()?.onMessengerHide()
    }

    fun notifyPermission(type: String, granted: Boolean) {
        // Like the commands below, this is forwarded only after READY; calls made earlier are
        // dropped, not queued.
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        webViewManager?.notifyPermission(type, granted)
    }

    fun setTheme(tokens: Map<String, String>) {
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        webViewManager?.setTheme(tokens)
    }

    internal fun requestPermission(type: String) {
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        listenerRef?.get()?.onPermissionRequested(type)
    }

    fun setLanguage(language: ZeroTalkLanguage?) {
        if (language == null) return
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        webViewManager?.sendLanguage(language.rawValue)
    }

    fun identify(memberId: String, hash: String, profile: Map<String, Any?>?, customFields: Map<String, Any?>?) {
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        // The JSON object's string form is placed into the script as an object literal, for
        // example identify("m1","h",null,null) →
        // window.ZeroTalkBridge?.identify({"member_id":"m1","hash":"h"}); the optional chaining
        // makes the call do nothing if the bridge object is absent.
        val payload = JSONObject().apply {
            put("member_id", memberId)
            put("hash", hash)
            if (profile != null) put("profile", JSONObject(profile))
            if (customFields != null) put("custom_fields", JSONObject(customFields))
        }
        webViewManager?.evaluateJavascript("window.ZeroTalkBridge?.identify($payload)")
    }

    fun logout() {
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        webViewManager?.evaluateJavascript("window.ZeroTalkBridge?.logout()")
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val cfg = config ?: return
        // Only the SYSTEM appearance follows night-mode changes; LIGHT and DARK are applied once
        // by applyInitialTheme at READY.
        if (cfg.appearance != Appearance.SYSTEM) return
        if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
        val isDark = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        webViewManager?.setTheme(if (isDark) ZeroTalkThemeTokens.dark else ZeroTalkThemeTokens.light)
    }

    fun initPushToken(token: String) {
        // Blank tokens are ignored. After READY the token is sent at once with the current session
        // token; during IDLE or BOOTING it is stored for flushPendingPushToken.
        if (token.isBlank()) return
        when (state) {
            ZeroTalkSDKState.HIDDEN, ZeroTalkSDKState.SHOWING -> {
                val cfg = config ?: run {
                    Logger.debug("[PushToken] initPushToken called but config is null (state=$state)")
                    return
                }
                pushTokenSender(token, cfg.apiBaseUrl, cfg.pluginKey, sessionToken)
            }
            ZeroTalkSDKState.BOOTING, ZeroTalkSDKState.IDLE -> pendingPushToken = token
            else -> return
        }
    }

    /**
     * Callable in any state; it releases everything and returns to IDLE, and a pending boot
     * callback is discarded without being invoked.
     */
    fun shutdown() {
        teardownConnectivityMonitors()
        bootJob?.cancel()
        bootJob = null
        pendingPushToken = null
        sessionToken = null
        pendingFilePickCallbackId = null
        activeFilePickJob?.cancel()
        activeFilePickJob = null
        discardAllStagedFiles()
        // The web view is stopped and cleared before the overlay detaches it and before it is
        // destroyed.
        webViewManager?.stopAndClear()
        overlayManager?.hide()
        overlayManager = null
        webViewManager?.destroy()
        webViewManager = null
        state = ZeroTalkSDKState.IDLE
        pendingCallback = null
        config = null
        appContext = null
        currentActivity = null
    }

    internal fun handleBridgeMessage(msg: BridgeMessage) {
        when (msg.type) {
            BridgeMessage.MessageType.READY -> {
                // Accepted only while booting, so a duplicate READY after the boot is ignored; the
                // timeout is cancelled first so it cannot fail a boot that has succeeded.
                if (state != ZeroTalkSDKState.BOOTING) return
                bootJob?.cancel()
                bootJob = null
                val tok = msg.payload.optString("session_token").takeIf { it.isNotEmpty() }
                if (tok != null) sessionToken = tok
                // The visitor id is saved only for anonymous sessions and only when it has the
                // canonical 8-4-4-4-12 hex UUID form, in any case; any other value is ignored and
                // the stored id is left as it was.
                if (config?.memberId == null) {
                    val vid = msg.payload.optString("visitor_id").takeIf { it.isNotEmpty() }
                    if (vid != null) {
                        val uuidRegex = Regex(
                            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
                            RegexOption.IGNORE_CASE,
                        )
                        if (uuidRegex.matches(vid)) {
                            appContext?.let { VisitorStore.save(it, vid) }
                        }
                    }
                }
                // HIDDEN is set before the boot callback fires at the end, so a callback that
                // immediately calls showMessenger or identify finds the coordinator ready.
                state = ZeroTalkSDKState.HIDDEN
                applyInitialTheme()
                flushPendingPushToken()
                // An identify error does not fail the boot; it reaches onError only when its code
                // is integral, for example 401 or 401.0 → 401, while 401.5 or a string gives no
                // event.
                val identifyErrorObj = msg.payload.optJSONObject("identify_error")
                if (identifyErrorObj != null) {
                    val errCode = when (val c = identifyErrorObj.opt("code")) {
                        is Int -> c
                        is Long -> c.toInt()
                        is Double -> if (c % 1.0 == 0.0) c.toInt() else null
                        is Number -> c.toDouble().let { if (it % 1.0 == 0.0) it.toInt() else null }
                        else -> null
                    }
                    val errMessage = identifyErrorObj.optString("message", "")
                    if (errCode != null) {
                        listenerRef?.get()?.onError(ZeroTalkError.BridgeError(errCode, errMessage))
                    }
                }
                firePendingCallback(BootStatus.Success)
            }
            BridgeMessage.MessageType.UNREAD -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                // A message without a count key is dropped; for example 3.0 → 3, while -1, 2.5 or
                // a string are dropped.
                val rawCount = msg.payload.opt("count") ?: return
                val count: Int = when (rawCount) {
                    // Reject negative, out-of-range or non-integer values.
                    is Double -> {
                        if (rawCount < 0 || rawCount > 1_000_000_000 || rawCount % 1.0 != 0.0) return
                        rawCount.toInt()
                    }
                    is Int -> {
                        if (rawCount < 0) return
                        rawCount
                    }
                    is Long -> {
                        if (rawCount < 0 || rawCount > 1_000_000_000) return
                        rawCount.toInt()
                    }
                    is Number -> {
                        val d = rawCount.toDouble()
                        if (d < 0 || d > 1_000_000_000.0 || d % 1.0 != 0.0) return
                        d.toInt()
                    }
                    else -> return
                }
                listenerRef?.get()?.onBadgeChanged(count)
            }
            // hideMessenger checks for SHOWING itself, so a CLOSE in any other state does nothing.
            BridgeMessage.MessageType.CLOSE -> hideMessenger()
            BridgeMessage.MessageType.LINK -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                // Only absolute http or https URLs are opened; an unparseable URI or any other
                // scheme (the comparison is case-sensitive) drops the link. If no listener returns
                // true, the link opens in a Custom Tab.
                val urlStr = msg.payload.optString("url").takeIf { it.isNotEmpty() } ?: return
                val scheme = try {
                    URI(urlStr).scheme
                } catch (e: Exception) { null }
                if (scheme != "https" && scheme != "http") return
                val handled = listenerRef?.get()?.onLinkClicked(urlStr) ?: false
                if (!handled) openChromeCustomTab(urlStr)
            }
            BridgeMessage.MessageType.FILE_PICK -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                val callbackId = msg.callbackId ?: return
                val accept = msg.payload.optString("accept").takeIf { it.isNotEmpty() }
                // A missing, zero or negative maxFileSize becomes null, which effectiveMaxSize
                // turns into the 300,000,000-byte default.
                val maxFileSize = msg.payload.optLong("maxFileSize", 0).takeIf { it > 0 }
                val multiple = msg.payload.optBoolean("multiple", false)
                handleFilePickMessage(callbackId, accept, maxFileSize, multiple)
            }
            BridgeMessage.MessageType.UPLOAD_TO_PRESIGNED_URL -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                val callbackId = msg.callbackId ?: return
                handleUploadToPresignedUrl(callbackId, msg.payload)
            }
            BridgeMessage.MessageType.ROUTE -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                val viewStr = msg.payload.optString("view").takeIf { it.isNotEmpty() } ?: return
                listenerRef?.get()?.onRouteRequested(viewStr)
            }
            BridgeMessage.MessageType.ERROR -> {
                // During boot, an ERROR fails the boot: a code that is not Int or Long becomes -1
                // (for example 500.0 → -1), a missing message becomes a fixed text, and everything
                // is torn down before the callback fires.
                if (state == ZeroTalkSDKState.BOOTING) {
                    val code = when (val c = msg.payload.opt("code")) {
                        is Int -> c; is Long -> c.toInt(); else -> -1
                    }
                    val message = msg.payload.opt("message") as? String ?: "Unknown bridge error"
                    bootJob?.cancel()
                    bootJob = null
                    state = ZeroTalkSDKState.IDLE
                    teardownResources()
                    firePendingCallback(BootStatus.Failed(ZeroTalkError.BridgeError(code, message)))
                    return
                }
                // After READY, the error is reported only with an Int or Long code and a String
                // message; otherwise it is dropped.
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                val code = when (val c = msg.payload.opt("code") ?: return) {
                    is Int -> c
                    is Long -> c.toInt()
                    else -> return
                }
                val message = msg.payload.opt("message") as? String ?: return
                listenerRef?.get()?.onError(ZeroTalkError.BridgeError(code, message))
            }
            BridgeMessage.MessageType.CONNECTION_STATUS -> {
                if (state != ZeroTalkSDKState.HIDDEN && state != ZeroTalkSDKState.SHOWING) return
                val statusStr = msg.payload.optString("status").takeIf { it.isNotEmpty() } ?: return
                // Unrecognised status strings are dropped, and the rest pass the same filters as
                // the network and lifecycle events.
                val status = ZeroTalkConnectionStatus.fromValue(statusStr) ?: return
                emitConnectionStatus(status)
            }
            else -> return
        }
    }

    internal fun toggle(activity: Activity?) {
        when (state) {
            // With a null activity, a HIDDEN messenger stays hidden.
            ZeroTalkSDKState.HIDDEN -> activity?.let { showMessenger(it) }
            ZeroTalkSDKState.SHOWING -> hideMessenger()
            else -> return
        }
    }

    internal fun setStateForTest(s: ZeroTalkSDKState) { state = s }
    internal fun setPendingCallbackForTest(cb: ((BootStatus) -> Unit)?) { pendingCallback = cb }
    internal fun setConfigForTest(c: ZeroTalkConfig?) { config = c }
    internal var pendingFilePickCallbackIdForTest: String?
        get() = pendingFilePickCallbackId
        set(id) { pendingFilePickCallbackId = id }
    internal fun onNetworkLostForTest() = onNetworkLost()
    internal fun onNetworkAvailableForTest() = onNetworkAvailable()
    internal fun onEnterBackgroundForTest() = onEnterBackground()
    internal fun onEnterForegroundForTest() = onEnterForeground()
    internal fun setNetworkMonitorForTest(m: ConnectivityMonitor?) { networkMonitor = m }
    internal fun teardownConnectivityMonitorsForTest() = teardownConnectivityMonitors()
    /**
     * Sends a raw string down the same parse-and-dispatch path as real page messages.
     */
    internal fun debugSimulateBridgeMessage(raw: String) {
        val msg = BridgeMessage.parse(raw)
        if (msg != null) handleBridgeMessage(msg)
    }

    private fun applyInitialTheme() {
        val cfg = config ?: return
        val appCtx = appContext ?: return
        // SYSTEM reads the night mask of the application's current configuration at the moment of
        // READY.
        val isDark = when (cfg.appearance) {
            Appearance.LIGHT -> false
            Appearance.DARK -> true
            Appearance.SYSTEM -> {
                val nightMode = appCtx.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
                nightMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
        webViewManager?.setTheme(if (isDark) ZeroTalkThemeTokens.dark else ZeroTalkThemeTokens.light)
    }

    private fun handlePageFinished() {}

    private fun handleLoadFailed() {
        // Only load failures during boot count; a failure after READY does not change state here.
        if (state != ZeroTalkSDKState.BOOTING) return
        bootJob?.cancel()
        bootJob = null
        teardownResources()
        state = ZeroTalkSDKState.IDLE
        firePendingCallback(BootStatus.Failed(ZeroTalkError.LoadFailed))
    }

    internal fun handleBootTimeout() {
        // Runs inside the timeout coroutine itself, so the reference is only cleared and not
        // cancelled.
        if (state != ZeroTalkSDKState.BOOTING) return
        bootJob = null
        teardownResources()
        state = ZeroTalkSDKState.IDLE
        firePendingCallback(BootStatus.Failed(ZeroTalkError.BootTimeout))
    }

    /**
     * The render process is gone, so the web view cannot be reused: every booting or ready state
     * goes to IDLE, a ready state is reported through onError, and a boot in progress is failed
     * through its callback. A new boot is needed afterwards.
     */
    private fun handleRenderProcessGone() {
        when (state) {
            ZeroTalkSDKState.HIDDEN -> {
                teardownConnectivityMonitors()
                pendingFilePickCallbackId = null
                activeFilePickJob?.cancel()
                activeFilePickJob = null
                discardAllStagedFiles()
                webViewManager?.destroy()
                webViewManager = null
                state = ZeroTalkSDKState.IDLE
                listenerRef?.get()?.onError(ZeroTalkError.LoadFailed)
            }
            ZeroTalkSDKState.SHOWING -> {
                teardownConnectivityMonitors()
                pendingFilePickCallbackId = null
                activeFilePickJob?.cancel()
                activeFilePickJob = null
                discardAllStagedFiles()
                // An exception while detaching the overlay is swallowed so the rest of the
                // teardown still runs.
                try {
                    overlayManager?.hide()
                } catch (e: Exception) {}
                overlayManager = null
                webViewManager?.destroy()
                webViewManager = null
                state = ZeroTalkSDKState.IDLE
                listenerRef?.get()?.onError(ZeroTalkError.LoadFailed)
            }
            ZeroTalkSDKState.BOOTING -> {
                teardownConnectivityMonitors()
                bootJob?.cancel()
                bootJob = null
                webViewManager?.destroy()
                webViewManager = null
                state = ZeroTalkSDKState.IDLE
                firePendingCallback(BootStatus.Failed(ZeroTalkError.LoadFailed))
            }
            else -> {}
        }
    }

    private fun openChromeCustomTab(url: String) {
        // Needs the activity from the last show; without one the link is dropped.
        val activity = currentActivity?.get() ?: return
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
    }

    /**
     * Releases resources but leaves state and pendingCallback to the caller, so failure paths can
     * still fire the boot callback afterwards.
     */
    internal fun teardownResources() {
        teardownConnectivityMonitors()
        pendingPushToken = null
        sessionToken = null
        pendingFilePickCallbackId = null
        activeFilePickJob?.cancel()
        activeFilePickJob = null
        discardAllStagedFiles()
        overlayManager?.hide()
        overlayManager = null
        webViewManager?.destroy()
        webViewManager = null
        config = null
    }

    private fun flushPendingPushToken() {
        // If config is missing, the token stays pending and is not lost.
        val token = pendingPushToken ?: return
        val cfg = config ?: return
        pendingPushToken = null
        pushTokenSender(token, cfg.apiBaseUrl, cfg.pluginKey, sessionToken)
    }

    private fun firePendingCallback(status: BootStatus) {
        // Cleared before invoking, so a callback that starts a new boot or triggers another
        // failure cannot fire the same callback twice.
        val callback = pendingCallback
        pendingCallback = null
        callback?.invoke(status)
    }

    internal fun handleFilePickMessage(
        callbackId: String,
        accept: String?,
        maxFileSize: Long? = null,
        multiple: Boolean = false,
    ) {
        // The staging callback is rejected only while its job is active; a finished job has
        // already resolved or rejected it.
        if (activeFilePickJob?.isActive == true) stagingFilePickCallbackId?.let { webViewManager?.rejectCallback(it, "cancelled") }
        activeFilePickJob?.cancel()
        activeFilePickJob = null

        pendingFilePickCallbackId?.let { prev -> webViewManager?.rejectCallback(prev, "cancelled") }
        pendingFilePickCallbackId = callbackId
        pendingFilePickMaxSize = effectiveMaxSize(maxFileSize)
        pendingFilePickMultiple = multiple

        val activity = currentActivity?.get()
        // Without an activity from a previous show there is nothing to launch the picker from, so
        // the request is rejected at once.
        if (activity == null) {
            pendingFilePickCallbackId = null
            webViewManager?.rejectCallback(callbackId, "cancelled")
            return
        }

        val mimes = parseMimeTypes(accept)
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = if (mimes.size > 1) "*/*" else (mimes.firstOrNull() ?: "*/*")
            if (mimes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            if (multiple) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        // If the chooser cannot start, the pending pick is cleared and rejected, so it does not
        // block later picks.
        activity.runOnUiThread {
            try {
                activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER)
            } catch (e: Exception) {
                pendingFilePickCallbackId = null
                webViewManager?.rejectCallback(callbackId, "cancelled")
            }
        }
    }

    internal fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        // The pending id is cleared first, so a second result for the same pick is ignored.
        val callbackId = pendingFilePickCallbackId ?: return
        pendingFilePickCallbackId = null

        if (resultCode != Activity.RESULT_OK) {
            webViewManager?.rejectCallback(callbackId, "cancelled")
            return
        }

        val ctx = appContext ?: run {
            webViewManager?.rejectCallback(callbackId, "cancelled")
            return
        }

        // Multi-selection results come in clipData and a single pick in data; an empty clipData
        // falls back to data, and neither gives an empty list.
        val rawUris: List<Uri> = when {
            data?.clipData != null -> {
                val cd = data.clipData!!
                (0 until cd.itemCount).mapNotNull { cd.getItemAt(it).uri }.ifEmpty { null }
            }
            else -> null
        } ?: run {
            val single = data?.data
            if (single != null) listOf(single) else emptyList()
        }

        // Without the multiple flag only the first URI is used, even when the picker returned
        // more.
        val uris = if (pendingFilePickMultiple) rawUris else rawUris.take(1)

        if (uris.isEmpty()) {
            webViewManager?.rejectCallback(callbackId, "cancelled")
            return
        }

        // The limit is copied before launch because a newer pick can overwrite
        // pendingFilePickMaxSize while this job runs.
        val sizeLimit = pendingFilePickMaxSize
        stagingFilePickCallbackId = callbackId

        // Files are copied one by one on the IO dispatcher, and the map and callbacks are touched
        // on the main one. It is all or nothing: any too-large or failed file discards the files
        // already copied and rejects the whole pick.
        activeFilePickJob = scope.launch {
            val fileRefs = mutableListOf<String>()
            for (uri in uris) {
                val name = queryDisplayName(ctx.contentResolver, uri) ?: "upload.bin"
                val stageResult = withContext(Dispatchers.IO) {
                    stageFile(ctx, uri, name, sizeLimit)
                }
                when (stageResult) {
                    is StageResult.TooLarge -> {
                        for (ref in fileRefs) discardStagedFile(ref)
                        webViewManager?.rejectCallback(callbackId, "file_too_large")
                        return@launch
                    }
                    is StageResult.Failed -> {
                        for (ref in fileRefs) discardStagedFile(ref)
                        webViewManager?.rejectCallback(callbackId, "cancelled")
                        return@launch
                    }
                    is StageResult.Success -> {
                        val fileRef = "file-${UUID.randomUUID()}"
                        stagedFiles[fileRef] = stageResult.file
                        fileRefs.add(fileRef)
                    }
                }
            }
            // Resolves with, for example, {"files":[{"fileRef":"file-<uuid>"}]}, in the order the
            // files were picked.
            val resultJson = JSONObject().apply {
                put("files", JSONArray().apply {
                    fileRefs.forEach { ref -> put(JSONObject().put("fileRef", ref)) }
                })
            }.toString()
            webViewManager?.resolveCallback(callbackId, resultJson)
        }
    }

    /**
     * Removes the ref, then deletes the file and its own UUID directory; the directory delete
     * succeeds only once the directory is empty.
     */
    internal fun discardStagedFile(fileRef: String) {
        val file = stagedFiles.remove(fileRef) ?: return
        try {
            file.delete()
            file.parentFile?.delete()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Returns null when there is no row, when the column is absent or when the query throws.
     */
    internal fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        return try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0) cursor.getString(idx) else null
                    } else null
                }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The size is checked twice: a declared stat size (negative means unknown) rejects early, and
     * the byte count while copying catches unknown or wrong sizes. With a 100-byte limit and a
     * 150-byte stream, the first read counts 150, which is over 100, so TooLarge is returned
     * before anything is written.
     */
    internal fun stageFile(ctx: Context, uri: Uri, name: String, sizeLimit: Long): StageResult {
        try {
            ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val declared = pfd.statSize
                if (declared >= 0 && declared > sizeLimit) return StageResult.TooLarge
            }
        } catch (_: Exception) {
            // fall through to streaming check
        }

        // Each file gets its own random directory, so two picks with the same display name do not
        // collide.
        val dir = File(ctx.cacheDir, "zerotalk_uploads/${UUID.randomUUID()}")
        if (!dir.mkdirs() && !dir.isDirectory) return StageResult.Failed
        // Only the last path part is kept, for example "a/b/c.txt" → "c.txt"; an empty name, "."
        // or ".." becomes upload.bin.
        val fileName = File(name).name.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "upload.bin"
        val dest = File(dir, fileName)
        var bytesWritten = 0L
        return try {
            ctx.contentResolver.openInputStream(uri)?.use { inputStream ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var n: Int
                    while (inputStream.read(buf).also { n = it } != -1) {
                        bytesWritten += n
                        if (bytesWritten > sizeLimit) {
                            dest.delete()
                            dir.delete()
                            return StageResult.TooLarge
                        }
                        out.write(buf, 0, n)
                    }
                    out.flush()
                }
            } ?: run { dir.delete(); return StageResult.Failed }
            StageResult.Success(dest, bytesWritten)
        } catch (_: Exception) {
            dest.delete()
            dir.delete()
            StageResult.Failed
        }
    }

    /**
     * Checks the request, then gives the staged file's path, the URL and the headers JSON (default
     * "{}") to PresignedUploadWorker. An observer waits for a terminal state and then settles the
     * page callback.
     */
    private fun handleUploadToPresignedUrl(callbackId: String, payload: JSONObject) {
        val fileRef = payload.optString("fileRef").takeIf { it.isNotEmpty() }
        val uploadUrl = payload.optString("uploadUrl").takeIf { it.isNotEmpty() }

        if (fileRef == null || uploadUrl == null) {
            webViewManager?.rejectCallback(callbackId, "invalid_request")
            return
        }

        val file = stagedFiles[fileRef]
        if (file == null || !file.exists()) {
            webViewManager?.rejectCallback(callbackId, "unknown_file_ref")
            return
        }

        val ctx = appContext ?: run {
            webViewManager?.rejectCallback(callbackId, "cancelled")
            return
        }

        val headersJson = payload.optJSONObject("headers")?.toString() ?: "{}"

        val inputData = Data.Builder()
            .putString(PresignedUploadWorker.KEY_FILE_PATH, file.absolutePath)
            .putString(PresignedUploadWorker.KEY_UPLOAD_URL, uploadUrl)
            .putString(PresignedUploadWorker.KEY_HEADERS_JSON, headersJson)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(PresignedUploadWorker::class.java)
            .setInputData(inputData)
            .build()

        try {
            val workManager = WorkManager.getInstance(ctx)
            val liveData = workManager.getWorkInfoByIdLiveData(workRequest.id)
            val observer = object : Observer<WorkInfo> {
                override fun onChanged(workInfo: WorkInfo?) {
                    // Non-terminal states such as ENQUEUED, RUNNING and BLOCKED are ignored;
                    // isFinished covers SUCCEEDED, FAILED and CANCELLED.
                    if (workInfo == null || !workInfo.state.isFinished) return

                    // Once the ref is removed, a repeated upload of it is rejected with
                    // unknown_file_ref.
                    stagedFiles.remove(fileRef)

                    liveData.removeObserver(this)
                    uploadObservers.remove(workRequest.id)

                    // FAILED and CANCELLED both reach the page as upload_failed.
                    when (workInfo.state) {
                        WorkInfo.State.SUCCEEDED -> webViewManager?.resolveCallback(callbackId, "{\"ok\":true}")
                        else -> webViewManager?.rejectCallback(callbackId, "upload_failed")
                    }
                }
            }
            // Recorded before observing, so discardAllStagedFiles can detach this observer even
            // before its first update arrives.
            uploadObservers[workRequest.id] = liveData to observer
            liveData.observeForever(observer)
            workManager.enqueue(workRequest)
        } catch (e: Exception) {
            webViewManager?.rejectCallback(callbackId, "upload_failed")
        }
    }

    /**
     * Observers are detached first, so uploads still in flight no longer resolve or reject page
     * callbacks; then every staged file and its directory is deleted.
     */
    private fun discardAllStagedFiles() {
        if (uploadObservers.isNotEmpty()) {
            try {
                for ((liveData, observer) in uploadObservers.values) {
                    liveData.removeObserver(observer)
                }
            } catch (e: Exception) {
                // Tolerate
            }
        }
        uploadObservers.clear()

        for ((_, file) in stagedFiles) {
            try {
                file.delete()
                file.parentFile?.delete()
            } catch (_: Exception) {
                // ignore
            }
        }
        stagedFiles.clear()
    }

    // Entries without a "/" (such as ".ext") are ignored.
    internal fun parseMimeTypes(accept: String?): Array<String> {
        if (accept.isNullOrBlank()) return emptyArray()
        return accept.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.contains("/") }
            .toTypedArray()
    }

    companion object {
        private const val REQUEST_CODE_FILE_PICKER = ZeroTalk.FILE_PICK_REQUEST_CODE
        private const val DEFAULT_BOOT_TIMEOUT_SECONDS: Double = 15.0
        private const val DEFAULT_MAX_BYTES: Long = 300_000_000L

        /**
         * A null or non-positive value gives the default, for example 0 → 300,000,000 and 5,000 →
         * 5,000.
         */
        internal fun effectiveMaxSize(maxFileSize: Long?): Long {
            return if (maxFileSize != null && maxFileSize > 0) maxFileSize else DEFAULT_MAX_BYTES
        }
    }

    /**
     * Result of copying one picked file: Success carries the cache file and the number of bytes
     * written.
     */
    internal sealed class StageResult {
        data class Success(val file: File, val size: Long) : StageResult()
        object TooLarge : StageResult()
        object Failed : StageResult()
    }

    internal data class StagedPick(val result: StageResult, val mime: String, val name: String)
}
