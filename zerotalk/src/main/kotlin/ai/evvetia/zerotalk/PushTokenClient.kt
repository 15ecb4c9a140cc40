package ai.evvetia.zerotalk

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * PushTokenClient POSTs an FCM token to `{apiBaseUrl}/sdk/push-token` on a background thread.
 *
 * Non-blocking — transport errors are logged via [Logger.debug] and never thrown.
 */
object PushTokenClient {

  private const val TIMEOUT_MS = 10_000

  /**
   * Register an FCM [token] with the ZeroTalk backend at [apiBaseUrl].
   *
   * @param token       FCM device registration token
   * @param apiBaseUrl  backend base URL (must use https; trailing slashes are trimmed)
   * @param pluginKey   plugin key identifying the TalkBox
   * @param sessionToken optional; non-empty string adds `X-Session-Token` header; null OK
   */
  fun register(token: String, apiBaseUrl: String, pluginKey: String, sessionToken: String? = null) {
    // An invalid base URL is logged and dropped without starting a thread.
    val url = buildUrl(apiBaseUrl) ?: run {
      Logger.debug("[PushToken] Invalid apiBaseUrl: $apiBaseUrl")
      return
    }
    // Each call starts its own thread with no de-duplication, so repeated calls send repeated
    // POSTs in no guaranteed order.
    Thread {
      var conn: HttpsURLConnection? = null
      try {
        conn = (url.openConnection() as HttpsURLConnection).apply {
          requestMethod = "POST"
          setRequestProperty("Content-Type", "application/json")
          // When present, the session token is sent both as this header and in the JSON body.
          if (!sessionToken.isNullOrEmpty()) {
            setRequestProperty("X-Session-Token", sessionToken)
          }
          connectTimeout = TIMEOUT_MS
          readTimeout = TIMEOUT_MS
          doOutput = true
        }
        val body = buildBody(token, pluginKey, sessionToken)
        conn.outputStream.use { it.write(body) }
        // Reading the status completes the exchange. Any code, including error codes, is only
        // logged and never retried.
        val code = conn.responseCode
        Logger.debug("[PushToken] response: $code")
      } catch (e: Exception) {
        Logger.debug("[PushToken] error: ${e.message}")
      } finally {
        conn?.disconnect()
      }
    }.start()
  }

  // MARK: - Helpers (internal)

  /**
   * Build the JSON body for the push-token endpoint.
   *
   * Returns UTF-8 encoded bytes. Fields:
   * - `token`: FCM registration token
   * - `platform`: always `"fcm"`
   * - `plugin_key`: TalkBox plugin key
   * - `session_token`: included only when non-null and non-empty
   */
  internal fun buildBody(token: String, pluginKey: String, sessionToken: String?): ByteArray {
    val json = JSONObject().apply {
      put("token", token)
      put("platform", "fcm")
      put("plugin_key", pluginKey)
      if (!sessionToken.isNullOrEmpty()) {
        put("session_token", sessionToken)
      }
    }
    return json.toString().toByteArray(Charsets.UTF_8)
  }

  /**
   * Build the POST [URL] for the push-token endpoint.
   *
   * Returns null when [apiBaseUrl] does not start with `https://` or the URL is malformed.
   */
  internal fun buildUrl(apiBaseUrl: String): URL? {
    val base = apiBaseUrl.trimEnd('/')
    if (!base.startsWith("https://")) return null
    return try {
      URL("$base/sdk/push-token")
    } catch (e: Exception) {
      null
    }
  }
}
