package ai.evvetia.zerotalk

import java.net.URLEncoder
import org.json.JSONObject

/** Builds the encoded WebView URL from a [ZeroTalkConfig] + optional visitorId (pure, JVM-testable). */
object ZeroTalkURLBuilder {
    const val DEFAULT_CDN_BASE_URL = "https://cdn.talk.example/latest"

    fun buildURL(config: ZeroTalkConfig, visitorId: String? = null): String {
        var base = config.cdnBaseUrl ?: DEFAULT_CDN_BASE_URL
        while (base.endsWith("/")) base = base.dropLast(1)

        val optionsJSON = JSONObject()
        optionsJSON.put("apiBaseUrl", config.apiBaseUrl)
        config.language?.let { optionsJSON.put("lang", it.rawValue) }
        config.memberHash?.let { optionsJSON.put("memberHash", it) }
        config.memberId?.let { optionsJSON.put("memberId", it) }
        optionsJSON.put("platform", "android")
        optionsJSON.put("pluginKey", config.pluginKey.trim())
        optionsJSON.put("sdkVersion", "1.0.7")
        optionsJSON.put("wsUrl", config.wsUrl)

        config.profile?.let {
            // If converting the profile throws, only the profile is left out and the remaining
            // options are still sent.
            try {
                optionsJSON.put("profile", it.toJSONObject())
            } catch (_: Exception) {
                // Skip a profile that cannot be converted
            }
        }
        config.customFields?.let {
            try {
                optionsJSON.put("customFields", it.toJSONObject())
            } catch (_: Exception) {
                // Skip custom fields that cannot be converted
            }
        }
        config.theme?.let {
            val themeObj = JSONObject()
            for ((key, value) in it) {
                themeObj.put(key, value)
            }
            optionsJSON.put("theme", themeObj)
        }

        // visitor_id is sent only when there is no memberId. A memberId always takes precedence.
        if (config.memberId == null && visitorId != null) {
            optionsJSON.put("visitor_id", visitorId)
        }

        val optionsString = optionsJSON.toString()
        // Form encoding turns spaces into '+' and percent-encodes JSON braces, quotes and colons.
        val encoded = URLEncoder.encode(optionsString, "UTF-8")
        return "$base/mobile.html?options=$encoded"
    }
}

/** The map as a JSON object, as the coordinator's identify builds its payload. */
private fun Map<String, Any?>.toJSONObject(): JSONObject = JSONObject(this)
