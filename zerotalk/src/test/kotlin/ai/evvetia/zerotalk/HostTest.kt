/*
 * Gives each Robolectric test a fresh process: androidx.startup initializers run, a local server
 * starts, and the recording listener is installed before any boot. Helpers drive ZeroTalk as a
 * host app would. After each host call they idle the main looper so that posted callbacks land in
 * events before a test asserts. The page helpers read WidgetPage.current, so they work only after
 * a boot has created a page. pick chains post, the started-for-result intent and
 * ZeroTalk.onActivityResult, then waits for the page callback; fileRef reads the staged reference
 * from the script that answered it.
 */
package ai.evvetia.zerotalk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import ai.evvetia.zerotalk.stubs.LocalServer
import ai.evvetia.zerotalk.stubs.WidgetPage
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The shared setup: Android's process start (the androidx.startup provider), the server stand-in,
 * a listener that records every event, and the host calls a test makes through [ZeroTalk].
 * WorkManager and ProcessLifecycleOwner stay bound to the first test of a JVM, so a test that
 * needs either has a class of its own (surefire forks a JVM for each class).
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * Read on each access, so every test sees the Application of its own Robolectric environment.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var server: LocalServer

    /** Boot statuses, errors, and the other events as "name:value". */
    val events = mutableListOf<Any>()

    /** What the listener answers to a link. */
    var handlesLinks = false

    /**
     * Appends each callback to events in arrival order, so a test compares whole sequences.
     * onLinkClicked returns handlesLinks, which lets a test choose whether the host claims the
     * link.
     */
    val listener = object : ZeroTalkListener {
        override fun onError(error: ZeroTalkError) { events += error }
        override fun onBadgeChanged(count: Int) { events += "badge:$count" }
        override fun onLinkClicked(url: String): Boolean { events += "link:$url"; return handlesLinks }
        override fun onRouteRequested(view: String) { events += "route:$view" }
        override fun onConnectionStatusChanged(status: ZeroTalkConnectionStatus) { events += status }
        override fun onMessengerShow() { events += "show" }
        override fun onMessengerHide() { events += "hide" }
        override fun onPermissionRequested(type: String) { events += "permission:$type" }
    }

    @Before
    fun startProcess() {
        // Runs the androidx.startup initializers through the provider authority, as a real process
        // start would, before the test touches ZeroTalk.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ai.evvetia.zerotalk.host.androidx-startup")
        // A static flag on WidgetPage survives between tests in the same JVM, so it is reset
        // before each one.
        WidgetPage.holdReady = false
        server = LocalServer().also { it.trustIt() }
        // Set before any boot so that boot-time errors and statuses are also recorded.
        ZeroTalk.setListener(listener)
    }

    @After
    fun endProcess() {
        // ZeroTalk is shut down before the server closes, so nothing left running is cut off
        // mid-request.
        ZeroTalk.shutdown()
        server.close()
    }

    /**
     * Only the CDN and the boot timeout vary between tests. The API base always points at this
     * test's server.
     */
    fun config(cdnBaseUrl: String? = CDN, bootTimeoutSeconds: Double? = null) = ZeroTalkConfig(
        pluginKey = "pk_test_host1234",
        apiBaseUrl = server.baseUrl,
        wsUrl = "wss://localhost/ws",
        cdnBaseUrl = cdnBaseUrl,
        bootTimeoutSeconds = bootTimeoutSeconds,
    )

    /** Boots as a host does; the callback's statuses land in [events]. */
    fun boot(config: ZeroTalkConfig = config()) {
        ZeroTalk.boot(app, config) { events += it }
        // Without idling, statuses posted to the main looper would arrive after the test's
        // assertions.
        idle()
    }

    /** Boots, and shows the messenger on a new activity. */
    fun show(): Activity {
        // The activity is fully set up before boot, because showMessenger needs a live window to
        // add its overlay to.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        boot()
        ZeroTalk.showMessenger(activity)
        idle()
        return activity
    }

    /** The messenger's overlay windows on [activity]. */
    fun overlays(activity: Activity): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.filterIsInstance<BackAwareFrameLayout>()

    /**
     * Throws if no page has been created yet, for example when called before boot.
     */
    fun page(): WidgetPage = WidgetPage.current!!

    /** The page posts a message, and the main thread takes it. */
    fun post(type: String, payload: JSONObject = JSONObject(), callbackId: String? = null) {
        page().post(type, payload, callbackId)
        idle()
    }

    fun lastScript() = page().scripts.last()

    /**
     * With 0 it runs only the tasks that are due now and leaves the clock where it is. A positive
     * value first advances the clock by that many milliseconds.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main thread until [done] holds, for work that other threads finish. */
    fun waitFor(done: () -> Boolean) {
        // The deadline is wall-clock time, 15 seconds, because the work finishes on other threads.
        // Each round idles the looper and then sleeps 20 ms.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // Checks done() once more, so a result that arrives exactly at the deadline still passes.
        assertTrue("timed out", done())
    }

    /**
     * The widget asks for a file; the host's picker answers with [bytes] (null: canceled) through
     * [ZeroTalk.onActivityResult]. Returns the script that settled the page's callback.
     */
    fun pick(activity: Activity, bytes: ByteArray?, payload: JSONObject = JSONObject(), callbackId: String = "pick"): String {
        // Only scripts added after this point are searched, so an earlier answer with the same
        // callback id is not matched.
        val before = page().scripts.size
        post("filePick", payload, callbackId)
        // Takes the pending started-for-result intent off the shadow, so the next call sees only
        // later starts.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ZeroTalk.FILE_PICK_REQUEST_CODE, started.requestCode)
        chooser = started.intent
        // When bytes is not null they are written to files/picked.txt and returned as a file Uri.
        // When it is null there is no data intent and the result is RESULT_CANCELED.
        val data = bytes?.let { Intent().setData(Uri.fromFile(File(app.filesDir, "picked.txt").apply { writeBytes(it) })) }
        val result = if (bytes == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        assertTrue(ZeroTalk.onActivityResult(started.requestCode, result, data))
        // Matches the last new script that contains the quoted callback id directly after "(".
        // That is how both resolve and reject scripts name the callback.
        val answer = { page().scripts.drop(before).lastOrNull { "(\"$callbackId\"" in it } }
        waitFor { answer() != null }
        return answer()!!
    }

    /** The intent the last [pick] started. */
    var chooser: Intent? = null

    /**
     * Pulls the first "fileRef" value that starts with "file-". The !! makes the test fail if the
     * script carries none.
     */
    fun fileRef(script: String) = Regex("\"fileRef\":\"(file-[^\"]+)\"").find(script)!!.groupValues[1]

    /**
     * Recursively lists plain files under the upload staging directory in the cache.
     */
    fun stagedFiles(): List<File> = File(app.cacheDir, "zerotalk_uploads").walk().filter { it.isFile }.toList()

    companion object {
        const val CDN = "https://localhost/widget"
    }
}
