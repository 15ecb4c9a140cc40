package ai.evvetia.zerotalk

/**
 * Registers the device push token through [PushTokenClient].
 */
internal object PushTokenSender : (String, String, String, String?) -> Unit {
    override fun invoke(
        token: String,
        url: String,
        key: String,
        sessionToken: String?,
    ) {
        // Arguments are passed through unchanged; sessionToken may be null.
        PushTokenClient.register(token, url, key, sessionToken)
    }
}
