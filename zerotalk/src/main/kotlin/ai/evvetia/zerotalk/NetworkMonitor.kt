package ai.evvetia.zerotalk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

/**
 * [ConnectivityMonitor] implementation backed by
 * `ConnectivityManager.registerNetworkCallback`. Forwards the
 * callback's `onLost` / `onAvailable` events to [onLost] / [onAvailable].
 *
 * The callback bodies are dispatched to the main looper so state
 * mutations stay on one thread.
 */
internal class NetworkMonitor(
    context: Context,
    private val onLost: () -> Unit,
    private val onAvailable: () -> Unit
) : ConnectivityMonitor {

    private val cm: ConnectivityManager? =
        context.applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val mainHandler = Handler(Looper.getMainLooper())

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Fires once per lost network that matched the request, so losing Wi-Fi calls onLost even
        // while cellular is still up.
        override fun onLost(network: Network) {
            onLost()
        }

        // Also fires right after registration for each network that already matches, not only for
        // later changes.
        override fun onAvailable(network: Network) {
            onAvailable()
        }
    }

    override fun register() {
        val manager = cm ?: run {
            Logger.debug("[NetworkMonitor] ConnectivityManager unavailable — monitor disabled")
            return
        }
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            // Passing mainHandler makes both callbacks run on the main looper. Registering the
            // same callback twice throws, and that failure is caught here.
            manager.registerNetworkCallback(req, callback, mainHandler)
        } catch (e: Exception) {
            Logger.debug("[NetworkMonitor] registerNetworkCallback failed: ${e.message}")
        }
    }

    override fun unregister() {
        val manager = cm ?: return
        try {
            manager.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Unregistering a callback that isn't registered throws; ignore it.
        }
    }
}
