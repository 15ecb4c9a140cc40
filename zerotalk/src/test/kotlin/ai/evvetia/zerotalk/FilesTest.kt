/*
 * Exercises the file bridge with a shown messenger. A pick goes through a system chooser and is
 * answered in the page by script, and staged files back later uploads by fileRef. Shutdown must
 * remove them along with everything else.
 */
package ai.evvetia.zerotalk

import android.content.Intent
import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FilesTest : HostTest() {

    @Test
    fun aPickedFileIsStagedAndItsRefResolvesThePick() {
        val activity = show()
        val answer = pick(activity, "hello".toByteArray(), JSONObject().put("accept", "image/png, image/jpeg"))
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val picker = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // The comma list in accept becomes the picker's MIME-type array, trimmed.
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Success resolves the pick with a fileRef starting with "file-", and the bytes are staged
        // in a file.
        assertTrue(answer.startsWith("window.ZeroTalkBridge?.resolveCallback(\"pick\", {\"files\":[{\"fileRef\":\"file-"))
        assertEquals("hello", stagedFiles().single().readText())
    }

    @Test
    fun picksAreRejectedWhenCanceledOrTooLarge() {
        val activity = show()
        // No bytes means the user cancelled. Ten bytes against a maxFileSize of 4 reject the pick,
        // and nothing is staged.
        assertEquals("window.ZeroTalkBridge?.rejectCallback(\"a\", \"cancelled\")", pick(activity, null, callbackId = "a"))
        val tooLarge = pick(activity, ByteArray(10), JSONObject().put("maxFileSize", 4), "b")
        assertEquals("window.ZeroTalkBridge?.rejectCallback(\"b\", \"file_too_large\")", tooLarge)
        assertTrue(stagedFiles().isEmpty())
    }

    @Test
    fun uploadsOfUnknownRefsOrWithoutAUrlAreRejected() {
        show()
        post("uploadToPresignedUrl", JSONObject().put("fileRef", "file-x").put("uploadUrl", "${server.baseUrl}/upload/x"), "u1")
        assertEquals("window.ZeroTalkBridge?.rejectCallback(\"u1\", \"unknown_file_ref\")", lastScript())
        // The ref here is unknown too, yet the reason is invalid_request, so a missing uploadUrl
        // is checked before the ref.
        post("uploadToPresignedUrl", JSONObject().put("fileRef", "file-x"), "u2")
        assertEquals("window.ZeroTalkBridge?.rejectCallback(\"u2\", \"invalid_request\")", lastScript())
    }

    @Test
    fun shutdownRemovesEverythingAndBootWorksAgain() {
        val activity = show()
        pick(activity, "bytes".toByteArray())
        val page = page()
        // After shutdown the activity has no overlays, the WebView is destroyed, staged files are
        // gone and no network callback remains. events is cleared so only the new boot counts.
        ZeroTalk.shutdown()
        assertTrue(overlays(activity).isEmpty())
        assertTrue(page.wasDestroyCalled())
        assertTrue(stagedFiles().isEmpty())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        events.clear()
        boot()
        assertEquals(listOf<Any>(BootStatus.Success), events)
    }
}
