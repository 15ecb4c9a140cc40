/*
 * Checks how the messenger overlay appears and disappears on an activity. Each case goes through
 * the HostTest helpers and inspects the window manager's views and the recorded listener events.
 * The cases cover insets converted to dp, the error when no Activity is given, the three ways to
 * hide, toggling, and link routing.
 */
package ai.evvetia.zerotalk

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MessengerTest : HostTest() {

    @Test
    @Config(qualifiers = "xxhdpi")
    fun showAddsTheOverlayAndReportsTheSafeAreaInDp() {
        val activity = show()
        val root = page().webView.parent as View
        // Exactly one overlay window must exist, and its root is the WebView's parent.
        assertEquals(listOf(root), overlays(activity))
        assertEquals(listOf<Any>(BootStatus.Success, "show"), events)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48))
            .build()
        // At xxhdpi the density is 3, so the top inset of 96 px becomes 32.0 and the bottom inset
        // of 48 px becomes 16.0 in the script.
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals("window.ZeroTalkBridge?.sendSafeArea(32.0, 0.0, 16.0, 0.0)", lastScript())
    }

    @Test
    fun showWithoutAnActivityIsALoadError() {
        boot()
        // An Application is not an Activity, so no overlay is added: LoadFailed follows Success
        // and no "show" is recorded.
        ZeroTalk.showMessenger(app)
        assertEquals(listOf(BootStatus.Success, ZeroTalkError.LoadFailed), events)
    }

    @Test
    fun hideCallCloseMessageAndBackKeyRemoveTheOverlay() {
        val activity = show()
        val hides = listOf(
            { ZeroTalk.hideMessenger() },
            { post("close") },
            {
                val root = page().webView.parent as View
                // Down and then up are both dispatched, because the overlay closes only on the up
                // event.
                root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            },
        )
        for (hide in hides) {
            events.clear()
            hide()
            assertNull(page().webView.parent)
            assertTrue(overlays(activity).isEmpty())
            assertEquals(listOf<Any>("hide"), events)
            // Shows the messenger again so that the next way of hiding starts from a visible
            // overlay.
            ZeroTalk.showMessenger(activity)
        }
    }

    @Test
    fun toggleShowsWhenHiddenAndHidesWhenShowing() {
        val activity = show()
        ZeroTalk.toggle(activity)
        assertNull(page().webView.parent)
        ZeroTalk.toggle(activity)
        assertEquals(listOf(page().webView.parent), overlays(activity))
        assertEquals(listOf<Any>(BootStatus.Success, "show", "hide", "show"), events)
    }

    @Test
    fun linksGoToTheListenerOrACustomTab() {
        val activity = show()
        handlesLinks = true
        // The listener returns true here, so no activity is started.
        post("link", JSONObject().put("url", "https://help.example/a"))
        assertNull(shadowOf(activity).nextStartedActivity)
        handlesLinks = false
        post("link", JSONObject().put("url", "https://help.example/b"))
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://help.example/b", tab.dataString)
        // A javascript: URL opens no tab and never reaches the listener, as the event list below
        // shows.
        post("link", JSONObject().put("url", "javascript:alert(1)"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // drop(2) skips the Success and "show" events recorded by show().
        assertEquals(listOf<Any>("link:https://help.example/a", "link:https://help.example/b"), events.drop(2))
    }
}
