package ai.evvetia.zerotalk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * ZeroTalk — top-level entry point for the ZeroTalk Android SDK.
 *
 * Public surface:
 * - [boot]                   -- initialize the SDK
 * - [showMessenger]          -- launch the messenger sheet
 * - [hideMessenger]          -- hide the messenger sheet
 * - [toggle]                 -- context-aware show/hide toggle
 * - [shutdown]               -- fully tear down
 * - [setListener]            -- attach error listener (weak ref)
 * - [setLanguage]            -- override the language
 * - [identify]               -- run the identify ceremony
 * - [logout]                 -- run the logout ceremony
 * - [onConfigurationChanged] -- forward a configuration change
 * - [initPushToken]          -- forward the FCM push token
 * - [onActivityResult]       -- route SDK file picker result to the plugin
 * - [notifyPermission]       -- post permission result to the plugin
 * - [setTheme]               -- push SDK-level semantic CSS tokens
 */
object ZeroTalk {

  /**
   * Initialize ZeroTalk. Must be called before any transport is shown.
   *
   * @param context  Android context
   * @param config   ZeroTalk configuration
   * @param callback Optional callback receiving the boot status
   */
  @JvmStatic
  fun boot(
    context: Context,
    config: ZeroTalkConfig,
    callback: ((BootStatus) -> Unit)? = null,
  ) {
    coordinator.boot(context, config, callback)
  }

  /**
   * Show the ZeroTalk messenger sheet. Requires [boot] to have been called.
   * When [context] does not resolve to an Activity, fires
   * [ZeroTalkListener.onError] with [ZeroTalkError.LoadFailed] rather than throwing.
   *
   * @param context Android context (Activity preferred)
   */
  @JvmStatic
  fun showMessenger(context: Context) {
    val hostActivity = context.resolveActivity()
    if (hostActivity == null) {
      // The listener is held weakly, so if it was never set or has been collected, the error is
      // silently dropped.
      coordinator.listenerRef?.get()?.onError(ZeroTalkError.LoadFailed)
      return
    }
    coordinator.showMessenger(hostActivity)
  }

  /**
   * Hide the currently visible messenger sheet.
   */
  @JvmStatic
  fun hideMessenger() {
    coordinator.hideMessenger()
  }

  /**
   * Tear down the ZeroTalk session.
   *
   * Drops any pending main-thread work and shuts down the coordinator.
   * Call [boot] again to re-initialize.
   */
  @JvmStatic
  fun shutdown() {
    // Clearing the handler first drops initPushToken posts that have not run yet, so a token
    // forwarded just before shutdown never reaches the coordinator.
    mainHandler.removeCallbacksAndMessages(null)
    coordinator.shutdown()
  }

  /**
   * Attach a listener for error notifications.
   *
   * Stored weakly — the caller owns the listener's lifetime.
   * Pass null to clear.
   */
  @JvmStatic
  fun setListener(listener: ZeroTalkListener?) {
    // Only a weak reference is kept. A listener referenced nowhere else, such as an inline lambda
    // or anonymous object, can be collected and stop receiving errors.
    coordinator.listenerRef = listener?.let { WeakReference(it) }
  }

  /**
   * Override the language. Pass null to clear the override.
   */
  @JvmStatic
  fun setLanguage(language: ZeroTalkLanguage?) {
    coordinator.setLanguage(language)
  }

  /**
   * Thin delegator to the identify ceremony.
   */
  @JvmStatic
  @JvmOverloads
  fun identify(
    memberId: String,
    hash: String,
    profile: Map<String, Any?>? = null,
    customFields: Map<String, Any?>? = null,
  ) {
    coordinator.identify(memberId, hash, profile, customFields)
  }

  /**
   * Thin delegator to the logout ceremony.
   */
  @JvmStatic
  fun logout() {
    coordinator.logout()
  }

  /**
   * Notify the SDK of a locale/config change.
   * Call from Activity.onConfigurationChanged after the configuration is applied.
   */
  @JvmStatic
  fun onConfigurationChanged(newConfig: Configuration) {
    coordinator.onConfigurationChanged(newConfig)
  }

  /**
   * Forward the FCM push token to the coordinator on the main thread.
   */
  @JvmStatic
  fun initPushToken(token: String) {
    // This runs later on the main looper even when called from the main thread, so the coordinator
    // sees the token only after this returns. Posts run in call order.
    mainHandler.post { coordinator.initPushToken(token) }
  }

  /** Request code used when the plugin launches the file picker. */
  const val FILE_PICK_REQUEST_CODE = 23124

  /**
   * Route the result of the SDK-level file picker launched by the plugin for a
   * `pickFile` request. Returns true if the request code matched and the result
   * was consumed; false otherwise.
   */
  @JvmStatic
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Results with other request codes are left to the host. Any result with this code is consumed
    // whatever its resultCode or data, so hosts should not reuse the code for their own requests.
    if (requestCode != FILE_PICK_REQUEST_CODE) return false
    coordinator.handleActivityResult(requestCode, resultCode, data)
    return true
  }

  /**
   * Notify the plugin of a runtime permission outcome.
   */
  @JvmStatic
  fun notifyPermission(type: String, granted: Boolean) {
    coordinator.notifyPermission(type, granted)
  }

  /**
   * Push SDK-level semantic CSS tokens.
   *
   * @param tokens map of token name → CSS value (e.g. "#FDF8EF").
   */
  @JvmStatic
  fun setTheme(tokens: Map<String, String>) {
    coordinator.setTheme(tokens)
  }

  /**
   * Toggle the messenger between showing and hidden based on current state.
   *
   * If the messenger is currently showing, hides it. If the messenger is hidden,
   * calls [showMessenger] using [activityContext]. In any other state this is a no-op.
   *
   * @param activityContext Android context (Activity preferred)
   */
  @JvmStatic
  fun toggle(activityContext: Context) {
    // The state is read once. Any state other than SHOWING or HIDDEN makes the toggle a no-op.
    when (coordinator.getState()) {
      ZeroTalkSDKState.SHOWING -> hideMessenger()
      ZeroTalkSDKState.HIDDEN -> showMessenger(activityContext)
      else -> { /* other state — no-op */ }
    }
  }

  /**
   * Debug hook for dispatching a fake bridge message. Does nothing in this build.
   */
  @JvmStatic
  fun debugSimulateBridgeMessage(raw: String) {
    // Intentionally empty.
  }

  // ---------------------------------------------------------------------------
  // Private state
  // ---------------------------------------------------------------------------

  private val coordinator = ZeroTalkCoordinator()

  /** Main-thread handler for dispatching UI work. */
  private val mainHandler = Handler(Looper.getMainLooper())
}

// MARK: — Activity discovery

/**
 * Walk the [ContextWrapper] chain until we reach an [Activity];
 * returns null when the chain holds none.
 */
internal fun Context.resolveActivity(): Activity? {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        // Checked before unwrapping, since an Activity is itself a ContextWrapper.
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
