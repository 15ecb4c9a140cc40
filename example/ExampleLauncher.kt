/*
 * Runs the example host under Robolectric against a local HTTPS backend. It trusts the backend's
 * certificate, starts the activity with the backend URL and a push token as extras, drains the
 * main looper, and then waits for the backend to receive that token.
 */
package ai.evvetia.zerotalk.example

import ai.evvetia.zerotalk.stubs.LocalServer
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example host app under Robolectric (Android), with the stand-ins of stubs/ as the
 * widget page and the backend, and prints what the host saw and what the backend received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun run() {
        // Android's part at process start: the androidx.startup provider of the host's manifest.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.evvetia.zerotalk.host.androidx-startup")
        LocalServer().use { backend ->
            backend.trustIt()
            val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
                .putExtra(ExampleHostActivity.EXTRA_API_BASE_URL, backend.baseUrl)
                .putExtra(ExampleHostActivity.EXTRA_PUSH_TOKEN, "example-fcm-token")
            // setup drives create, start and resume, so boot and initPushToken run here.
            Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup()
            // Runs everything queued on the main looper before the test waits on the backend.
            shadowOf(Looper.getMainLooper()).idle()
            // Waits up to the default ten seconds and gives null if no token arrives.
            val push = backend.awaitPushToken()
            println(
                if (push == null) "backend: no push token received"
                else "backend: push token ${push.body.getString("token")} (${push.body.getString("platform")}, " +
                    "${push.body.getString("plugin_key")}) with session token ${push.sessionTokenHeader}"
            )
        }
    }
}
