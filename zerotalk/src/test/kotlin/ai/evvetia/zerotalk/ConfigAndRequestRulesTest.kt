/*
 * Calls the SDK's pure rules directly with fixed inputs. It covers config validation, page-message
 * parsing, the push-token body and URL, and the file-pick size limit and MIME list.
 */
package ai.evvetia.zerotalk

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules of the config, bridge messages, the push-token request and file picks. */
@RunWith(RobolectricTestRunner::class)
class ConfigAndRequestRulesTest {
    private val valid = ZeroTalkConfig("pk_live_abc", "https://api.example", "wss://ws.example")

    @Test
    fun configValidation() {
        assertNull(valid.validate())
        // Spaces around the key are accepted, and so is a custom field key that contains a space.
        assertNull(valid.copy(pluginKey = "  pk_test_abc ", customFields = mapOf("Bad Key" to 1)).validate())
        // Rejected: a blank or sk_ key, http or ws URLs, https with no host, and a timeout of
        // zero, NaN or over 3600. Exactly 3600 passes.
        listOf(
            valid.copy(pluginKey = "  "),
            valid.copy(pluginKey = "sk_live_abc"),
            valid.copy(apiBaseUrl = "http://api.example"),
            valid.copy(apiBaseUrl = "https://"),
            valid.copy(wsUrl = "ws://ws.example"),
            valid.copy(cdnBaseUrl = "http://cdn.example"),
            valid.copy(bootTimeoutSeconds = 0.0),
            valid.copy(bootTimeoutSeconds = Double.NaN),
            valid.copy(bootTimeoutSeconds = 3600.5),
        ).forEach { assertEquals(it.toString(), ZeroTalkError.InvalidConfig, it.validate()) }
        assertNull(valid.copy(bootTimeoutSeconds = 3600.0).validate())
    }

    @Test
    fun bridgeMessageParsing() {
        val msg = BridgeMessage.parse("""{"type":"filePick","payload":{"accept":"image/*"},"callbackId":"c1"}""")!!
        assertEquals(BridgeMessage.MessageType.FILE_PICK, msg.type)
        assertEquals("image/*", msg.payload.getString("accept"))
        assertEquals("c1", msg.callbackId)
        // A payload that is not an object becomes an empty one, and an empty callbackId becomes
        // null.
        val bare = BridgeMessage.parse("""{"type":"session","payload":[1],"callbackId":""}""")!!
        assertEquals(BridgeMessage.MessageType.SESSION, bare.type)
        assertEquals(0, bare.payload.length())
        assertNull(bare.callbackId)
        // Type names match exactly, so "filepick" fails. A missing or empty type, or text that is
        // not JSON, gives null.
        listOf("""{"type":"filepick"}""", """{"type":""}""", """{"payload":{}}""", "not json")
            .forEach { assertNull(it, BridgeMessage.parse(it)) }
    }

    @Test
    fun pushTokenRequest() {
        assertEquals(
            """{"token":"t","platform":"fcm","plugin_key":"pk_live_k","session_token":"s"}""",
            String(PushTokenClient.buildBody("t", "pk_live_k", "s")),
        )
        assertEquals("""{"token":"t","platform":"fcm","plugin_key":"k"}""", String(PushTokenClient.buildBody("t", "k", "")))
        // Trailing slashes are dropped before /sdk/push-token is added, so .../v1// gives
        // .../v1/sdk/push-token. An http base gives null.
        assertEquals("https://api.example/v1/sdk/push-token", PushTokenClient.buildUrl("https://api.example/v1//").toString())
        assertNull(PushTokenClient.buildUrl("http://api.example"))
    }

    @Test
    fun filePickLimitsAndTypes() {
        // A missing or zero limit falls back to 300,000,000 bytes; a positive one is kept.
        assertEquals(300_000_000L, ZeroTalkCoordinator.effectiveMaxSize(null))
        assertEquals(300_000_000L, ZeroTalkCoordinator.effectiveMaxSize(0))
        assertEquals(5_000_000L, ZeroTalkCoordinator.effectiveMaxSize(5_000_000))
        val coordinator = ZeroTalkCoordinator()
        // Entries are trimmed and empty ones dropped. An extension such as .pdf is dropped rather
        // than mapped to a MIME type.
        assertArrayEquals(arrayOf("image/png", "application/pdf"), coordinator.parseMimeTypes(" image/png, .pdf,,application/pdf "))
        assertArrayEquals(emptyArray<String>(), coordinator.parseMimeTypes(" "))
    }
}
