/*
 * Shows a WebView in a full-screen TYPE_APPLICATION window above an activity and reports insets
 * and back presses through two callback properties. show() wraps the WebView in a
 * BackAwareFrameLayout, adds that window, and records the window manager and container only after
 * the add succeeds; hide() uses those fields to tear the window down and then clears them. Both
 * callbacks are read each time an event arrives, so they can be set before or after show().
 */
package ai.evvetia.zerotalk

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Manages a full-screen overlay window (TYPE_APPLICATION) that hosts
 * the ZeroTalk WebView and reports the system bar / cutout insets.
 */
class ZeroTalkOverlayManager {

    /**
     * Gets the union of system-bar and display-cutout insets in pixels, in top, right, bottom,
     * left order, on every insets dispatch.
     */
    var onInsetsChanged: ((top: Int, right: Int, bottom: Int, left: Int) -> Unit)? = null
    var onBackPressed: (() -> Unit)? = null

    private var windowManager: WindowManager? = null
    private var container: FrameLayout? = null
    private var predictiveBack: PredictiveBackRegistration? = null

    /**
     * Returns false and changes no state when the activity is finishing or destroyed, or when the
     * window cannot be added.
     */
    fun show(activity: Activity, webView: WebView): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false

        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val root = BackAwareFrameLayout(activity) { onBackPressed?.invoke() }

        root.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        val layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            0,
            PixelFormat.TRANSLUCENT
        )

        return try {
            wm.addView(root, layoutParams)
            // Assigned only after addView succeeds, so after a failed show a call to hide() finds
            // no window to remove.
            windowManager = wm
            container = root
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                onInsetsChanged?.invoke(bars.top, bars.right, bars.bottom, bars.left)
                insets
            }
            // Asks for an insets pass right away, so onInsetsChanged gets the current values
            // without waiting for a change.
            ViewCompat.requestApplyInsets(root)
            // On Android 13+ a predictive back callback is also registered on the container;
            // the container's dispatchKeyEvent handles back keys on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                predictiveBack = PredictiveBackRegistration.register(root) {
                    onBackPressed?.invoke()
                }
            }
            true
        } catch (_: Exception) {
            // The overlay window could not be added — clean up
            root.removeAllViews()
            false
        }
    }

    fun hide() {
        // Runs before the window checks, so the back callback is dropped even when no window is
        // recorded.
        predictiveBack?.unregister()
        predictiveBack = null
        val wm = windowManager ?: return
        val view = container ?: return
        try {
            // Leaves the WebView without a parent, so a later show() can add it to a new
            // container.
            view.removeAllViews()
            wm.removeView(view)
        } catch (_: Exception) {
            // Best-effort teardown
        } finally {
            // Cleared in finally even when removeView throws, so a repeated hide() returns early.
            windowManager = null
            container = null
        }
    }

}
