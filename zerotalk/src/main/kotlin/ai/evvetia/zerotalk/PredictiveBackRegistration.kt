package ai.evvetia.zerotalk

import android.view.View
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

/** Predictive back (API 33+). The callback is registered on the dispatcher found from the
 *  container view (not on the Activity) and is removed by `unregister()` together with the
 *  overlay. */
@RequiresApi(33)
internal class PredictiveBackRegistration(
    private val dispatcher: OnBackInvokedDispatcher,
    private val callback: OnBackInvokedCallback
) {

    fun unregister() {
        try {
            dispatcher.unregisterOnBackInvokedCallback(callback)
        } catch (_: Exception) {
            // Best-effort
        }
    }

    companion object {
        fun register(view: View, onBack: () -> Unit): PredictiveBackRegistration? {
            // Returns null when the view yields no dispatcher. Back keys then reach only the
            // container's key handling.
            val dispatcher = view.findOnBackInvokedDispatcher() ?: return null
            // This instance is kept so that unregister() removes exactly the callback that was
            // registered.
            val callback = OnBackInvokedCallback { onBack() }
            return try {
                dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
                )
                PredictiveBackRegistration(dispatcher, callback)
            } catch (_: Exception) {
                // A failed registration gives null, so hide() has nothing to unregister.
                null
            }
        }
    }
}
