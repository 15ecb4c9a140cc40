/*
 * Tests the URL builder and the OverlayBackKey rules without Android runtime setup. The widget URL
 * carries a single percent-encoded JSON object in its options parameter, and options() decodes it
 * back so single fields can be checked. The back-key cases fix which key codes, actions and flag
 * values close the overlay.
 */
package ai.evvetia.zerotalk

import android.view.KeyEvent
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules of the widget URL and the overlay's back key. */
class UrlAndBackKeyRulesTest {
    /**
     * The plugin key has spaces around it and the CDN base ends in "//". The assertions below show
     * the key is trimmed and the doubled slash becomes a single path separator.
     */
    private val config = ZeroTalkConfig(" pk_test_abc ", "https://api.example", "wss://ws.example", cdnBaseUrl = "https://cdn.example/v2//")

    /**
     * Everything after "?options=" is form-decoded and parsed as JSON.
     */
    private fun options(url: String) = JSONObject(URLDecoder.decode(url.substringAfter("?options="), "UTF-8"))

    @Test
    fun widgetUrl() {
        val url = ZeroTalkURLBuilder.buildURL(
            config.copy(language = ZeroTalkLanguage.JAPANESE, profile = mapOf("name" to "A B"), theme = mapOf("--c" to "#fff")),
            "v-1",
        )
        // The options JSON is percent-encoded, so its opening brace and quote appear escaped.
        assertTrue(url.startsWith("https://cdn.example/v2/mobile.html?options=%7B%22"))
        // The space in the profile name is encoded as "+" (form encoding), not as %20.
        assertTrue("A+B" in url)
        val opts = options(url)
        assertEquals("pk_test_abc", opts.getString("pluginKey"))
        assertEquals("ja", opts.getString("lang"))
        assertEquals("android", opts.getString("platform"))
        assertEquals("A B", opts.getJSONObject("profile").getString("name"))
        assertEquals("#fff", opts.getJSONObject("theme").getString("--c"))
        assertEquals("v-1", opts.getString("visitor_id"))

        val member = options(ZeroTalkURLBuilder.buildURL(config.copy(cdnBaseUrl = null, memberId = "m1"), "v-1"))
        assertEquals("m1", member.getString("memberId"))
        // When a memberId is set, the visitor id passed in is left out of the options.
        assertFalse(member.has("visitor_id"))
        // With no CDN base, the built-in default is used. This call also omits the visitor id
        // argument.
        assertTrue(ZeroTalkURLBuilder.buildURL(config.copy(cdnBaseUrl = null)).startsWith(ZeroTalkURLBuilder.DEFAULT_CDN_BASE_URL + "/mobile.html?"))
    }

    @Test
    fun overlayBackKey() {
        // Only the back key is consumed by the overlay.
        assertTrue(OverlayBackKey.consumes(KeyEvent.KEYCODE_BACK))
        assertFalse(OverlayBackKey.consumes(KeyEvent.KEYCODE_ENTER))
        assertTrue(OverlayBackKey.triggersClose(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP, false))
        assertFalse(OverlayBackKey.triggersClose(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN, false))
        // A back-key up event does not close the overlay when the third argument is true.
        assertFalse(OverlayBackKey.triggersClose(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP, true))
    }
}
