package ai.evvetia.zerotalk

import android.util.Log

data class ZeroTalkConfig(
    val pluginKey: String,
    val apiBaseUrl: String,
    val wsUrl: String,
    val cdnBaseUrl: String? = null,
    val memberId: String? = null,
    val memberHash: String? = null,
    val language: ZeroTalkLanguage? = null,
    /**
     * Boot timeout in seconds. Valid range `(0, 3600]`. Invalid values
     * surface as [ZeroTalkError.InvalidConfig] from [validate].
     */
    val bootTimeoutSeconds: Double? = null,
    val profile: Map<String, Any?>? = null,
    val customFields: Map<String, Any?>? = null,
    val theme: Map<String, String>? = null,
    val appearance: Appearance = Appearance.SYSTEM,
) {
    /** Validates required fields. Returns null if valid, or an error. */
    fun validate(): ZeroTalkError? {
        val trimmedKey = pluginKey.trim()
        // Surrounding whitespace is ignored for the prefix check, so a blank key fails; any key
        // not starting with pk_live_ or pk_test_ is rejected.
        if (trimmedKey.isEmpty() || !(trimmedKey.startsWith("pk_live_") || trimmedKey.startsWith("pk_test_"))) {
            return ZeroTalkError.InvalidConfig
        }
        if (!apiBaseUrl.startsWith("https://") || apiBaseUrl.length <= 8) return ZeroTalkError.InvalidConfig
        if (!wsUrl.startsWith("wss://") || wsUrl.length <= 6) return ZeroTalkError.InvalidConfig
        cdnBaseUrl?.let {
            if (!it.startsWith("https://") || it.length <= 8) return ZeroTalkError.InvalidConfig
        }
        bootTimeoutSeconds?.let {
            // Reject 0s / negatives / non-finite values.
            if (!it.isFinite() || it <= 0.0 || it > 3600.0) return ZeroTalkError.InvalidConfig
        }
        // Non-blocking diagnostic warning for `customFields` keys that the
        // backend would reject. Filterable via `adb logcat -s ZeroTalk`.
        customFields?.keys?.forEach { k ->
            if (!isValidCustomFieldKey(k)) {
                // Bad keys are only logged, and validation still passes. "plan_2" matches, while
                // "Plan" or "2plan" do not.
                Log.w(
                    "ZeroTalk",
                    "ZeroTalkConfig.customFields key '$k' violates backend regex " +
                        "^[a-z][a-z0-9_]{0,99}\$ — backend will reject with 422.",
                )
            }
        }
        return null
    }

    companion object {
        private val CUSTOM_FIELD_KEY_REGEX = Regex("^[a-z][a-z0-9_]{0,99}$")

        /**
         * Returns `true` when [key] is a valid custom-field key per the
         * backend validation rule.
         */
        fun isValidCustomFieldKey(key: String): Boolean = CUSTOM_FIELD_KEY_REGEX.matches(key)
    }
}
