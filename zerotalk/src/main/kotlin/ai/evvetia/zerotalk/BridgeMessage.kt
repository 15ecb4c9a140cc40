package ai.evvetia.zerotalk

import org.json.JSONObject

/**
 * Typed bridge messages emitted by the iframe JS shim.
 *
 * Each message is a JSON envelope of the shape:
 * ```
 * { "type": "<MessageType>", "payload": {...}, "callbackId": "<optional>" }
 * ```
 *
 * `parse` is the single entry point for deserializing an incoming raw
 * JS-bridge string into a strongly-typed envelope. Unknown `type`
 * strings return `null` so the session layer can ignore them without
 * crashing.
 */
internal data class BridgeMessage(
    val type: MessageType,
    val payload: JSONObject,
    val callbackId: String? = null
) {
    enum class MessageType(val value: String) {
        READY("ready"),
        SESSION("session"),
        UNREAD("unread"),
        CLOSE("close"),
        LINK("link"),
        FILE_PICK("filePick"),
        UPLOAD_TO_PRESIGNED_URL("uploadToPresignedUrl"),
        ROUTE("route"),
        ERROR("error"),
        CONNECTION_STATUS("connectionStatus");

        companion object {
            /**
             * Exact, case-sensitive match on the wire string; "filepick" yields null.
             */
            fun from(value: String): MessageType? =
                entries.firstOrNull { it.value == value }
        }
    }

    companion object {
        /**
         * Parse a raw JS-bridge string into a [BridgeMessage].
         * Returns null when the string is not valid JSON or the
         * `type` is missing / unknown. The raw string never enters
         * the log; callers see only the parsed shape.
         */
        fun parse(raw: String): BridgeMessage? {
            return try {
                val envelope = JSONObject(raw)
                val typeRaw = envelope.optString("type")
                // optString returns "" for a missing key, so a missing type and an empty type are
                // both rejected.
                if (typeRaw.isEmpty()) return null
                val type = MessageType.from(typeRaw) ?: return null
                // A missing payload, or one that is not an object, becomes an empty object, so
                // payload is never null.
                val payload = envelope.optJSONObject("payload") ?: JSONObject()
                // Missing and empty callbackId both map to null; "" is never used as an id.
                val callbackId = envelope.optString("callbackId")
                    .takeIf { it.isNotEmpty() }
                BridgeMessage(
                    type = type,
                    payload = payload,
                    callbackId = callbackId
                )
            } catch (e: Exception) {
                // Malformed JSON lands here and is dropped without logging the raw string.
                null
            }
        }
    }
}
