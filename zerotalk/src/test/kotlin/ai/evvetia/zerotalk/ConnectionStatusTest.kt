/*
 * Checks which connection statuses reach the host while the app moves to the background and back,
 * and what the page is told on each move.
 */
package ai.evvetia.zerotalk

import android.app.Activity
import android.net.ConnectivityManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Alone in its class: ProcessLifecycleOwner stays bound to the first test of a JVM. */
class ConnectionStatusTest : HostTest() {

    @Test
    fun statusChangesReachTheHostOnceAndTheWidgetFollowsTheApp() {
        // Started first so the process is in the foreground when boot runs.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        boot()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val wifi = ShadowNetwork.newInstance(1)
        post("connectionStatus", JSONObject().put("status", "connected"))
        // The repeated connected is dropped, so only one CONNECTED is recorded.
        post("connectionStatus", JSONObject().put("status", "connected"))
        network.onLost(wifi)
        network.onAvailable(wifi)

        activity.pause().stop()
        // A second covers the delayed stop of ProcessLifecycleOwner before pagehide and onPause
        // are checked.
        idle(1_000)
        assertTrue(page().scripts.last().contains("'pagehide'") && page().wasOnPauseCalled())
        network.onAvailable(wifi)
        // No CONNECTED is recorded for these messages while the app is in the background; the list
        // ends with one DISCONNECTED and one CONNECTING.
        post("connectionStatus", JSONObject().put("status", "connected"))

        activity.start().resume()
        idle()
        assertTrue(page().scripts.last().contains("'online'") && page().wasOnResumeCalled())
        assertEquals(
            listOf(
                BootStatus.Success,
                ZeroTalkConnectionStatus.CONNECTED,
                ZeroTalkConnectionStatus.DISCONNECTED,
                ZeroTalkConnectionStatus.CONNECTING,
                ZeroTalkConnectionStatus.DISCONNECTED,
                ZeroTalkConnectionStatus.CONNECTING,
            ),
            events,
        )
    }
}
