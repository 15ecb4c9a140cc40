package ai.evvetia.zerotalk

import org.json.JSONObject

data class BridgeMessage(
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
            fun from(value: String): MessageType? {
                return entries.firstOrNull { it.value == value }
            }
        }
    }

    companion object {
        /**
         * Returns null instead of throwing when the JSON is malformed or the type is missing,
         * empty or unknown. A missing payload becomes an empty object.
         */
        fun parse(raw: String): BridgeMessage? {
            return try {
                val json = JSONObject(raw)
                val typeStr = json.optString("type")
                if (typeStr.isEmpty()) return null
                val type = MessageType.from(typeStr) ?: return null
                val payload = json.optJSONObject("payload") ?: JSONObject()
                // optString gives an empty string for an absent key, so an empty callbackId is
                // treated as none.
                val callbackId = json.optString("callbackId").takeIf { it.isNotEmpty() }
                BridgeMessage(type = type, payload = payload, callbackId = callbackId)
            } catch (_: Exception) {
                null
            }
        }
    }
}
