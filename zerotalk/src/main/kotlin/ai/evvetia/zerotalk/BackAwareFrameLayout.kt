package ai.evvetia.zerotalk

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout

/** Top-level overlay container: swallows every back key event from any focused child and
 *  calls onBack only on a non-canceled KEY_UP. */
@SuppressLint("ViewConstructor")
internal class BackAwareFrameLayout(
    activity: Activity,
    private val onBack: () -> Unit
) : FrameLayout(activity) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!OverlayBackKey.consumes(event.keyCode)) return super.dispatchKeyEvent(event)
        if (OverlayBackKey.triggersClose(event.keyCode, event.action, event.isCanceled)) onBack()
        // Both DOWN and UP back events return true, so neither one reaches the host app, even when
        // no close is triggered.
        return true
    }
}
