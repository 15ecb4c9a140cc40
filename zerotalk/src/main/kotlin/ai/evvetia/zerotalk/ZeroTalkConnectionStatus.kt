package ai.evvetia.zerotalk

/**
 * Connection status of the SDK to the backend.
 */
enum class ZeroTalkConnectionStatus(val value: String) {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    CONNECTING("connecting");

    companion object {
        /**
         * Exact, case-sensitive match on value; unknown strings yield null rather than throwing.
         */
        fun fromValue(v: String): ZeroTalkConnectionStatus? = entries.find { it.value == v }
    }
}
