package ai.evvetia.zerotalk

import android.util.Log

/**
 * SDK-internal logging wrapper.
 *
 * All SDK log sites route through here for two reasons:
 *
 * 1. **Tag discipline** — every line uses the common `ZeroTalkSDK`
 *    tag so `adb logcat ZeroTalkSDK:* *:S` filters cleanly.
 * 2. **Redaction** — the `redactedPluginKey` / `redactedMemberHash`
 *    helpers run every sensitive value through a single redaction
 *    path.
 *
 * Warnings + errors always fire. Debug lines are gated on
 * `BuildConfig.DEBUG` and strip out of release builds.
 */
internal object Logger {
    private const val TAG = "ZeroTalkSDK"

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun debug(message: String) {
        // The message string is still built at the call site in release builds; only the Log.d
        // call is skipped.
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message)
        }
    }

    /**
     * Redact a member hash for logs.
     *
     * Always collapses to "***".
     */
    fun redactedMemberHash(@Suppress("UNUSED_PARAMETER") hash: String): String = "***"

    /**
     * Redact a plugin key for logs — prefix, first 4 chars after it, then "***".
     * Example: `"pk_live_abcdef1234"` becomes
     * `"pk_live_abcd***"`. Keys without a known prefix become "***".
     */
    fun redactedPluginKey(key: String): String =
        when {
            key.startsWith("pk_live_") -> {
                // take(4) keeps fewer when the key is short: "pk_live_ab" becomes "pk_live_ab***",
                // and a bare "pk_live_" becomes "pk_live_***".
                val visible = key.removePrefix("pk_live_").take(4)
                "pk_live_$visible***"
            }
            key.startsWith("pk_test_") -> {
                val visible = key.removePrefix("pk_test_").take(4)
                "pk_test_$visible***"
            }
            else -> "***"
        }
}
