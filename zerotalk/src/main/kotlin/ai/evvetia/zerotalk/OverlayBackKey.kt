package ai.evvetia.zerotalk

import android.view.KeyEvent

/** Pure key-handling rules for the overlay container (JVM-testable). */
internal object OverlayBackKey {
    /** Any BACK event (DOWN/UP) is swallowed at the container level so that it does not
     *  reach the host app. */
    fun consumes(keyCode: Int): Boolean = keyCode == KeyEvent.KEYCODE_BACK

    /** The close action is only triggered by a non-canceled KEY_UP. Canceled / key-repeat
     *  events are swallowed without closing. */
    fun triggersClose(keyCode: Int, action: Int, isCanceled: Boolean): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK &&
            action == KeyEvent.ACTION_UP &&
            !isCanceled
}
