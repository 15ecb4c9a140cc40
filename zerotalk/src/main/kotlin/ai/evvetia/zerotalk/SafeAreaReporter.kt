package ai.evvetia.zerotalk

import android.app.Activity

/**
 * Converts inset pixels (top/right/bottom/left) into density-independent
 * values and passes them to the WebView manager.
 */
internal class SafeAreaReporter(
    private val activity: Activity,
    private val wvm: ZeroTalkWebViewManager,
) : (Int, Int, Int, Int) -> Unit {
    override fun invoke(top: Int, right: Int, bottom: Int, left: Int) {
        // Pixels divided by density give dp; e.g. 96 px at density 3.0 gives 32.0.
        val density = activity.resources.displayMetrics.density
        wvm.sendSafeArea(
            top.toDouble() / density,
            right.toDouble() / density,
            bottom.toDouble() / density,
            left.toDouble() / density,
        )
    }
}
