package ai.evvetia.zerotalk

import androidx.annotation.MainThread
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Foreground / background observer backed by
 * `ProcessLifecycleOwner.lifecycle`.
 *
 * `ProcessLifecycleOwner` requires its `InitializationProvider` to run at
 * process start (via `androidx.startup` content-provider auto-install)
 * — without it the lifecycle is stuck in `INITIALIZED` and callbacks
 * never fire. `register()` warns when `ProcessLifecycleOwner` is still
 * `INITIALIZED` — that log line is the primary diagnostic for this
 * class of host-side bugs.
 */
internal class AppLifecycleMonitor(
    private val onEnterBackground: () -> Unit,
    private val onEnterForeground: () -> Unit
) : DefaultLifecycleObserver {

    /**
     * Resolved once at construction, so register and unregister always act on the same lifecycle
     * instance and removeObserver matches the earlier addObserver.
     */
    private val processLifecycle = ProcessLifecycleOwner.get().lifecycle

    @MainThread
    fun register() {
        try {
            // A newly added observer is brought up to the current state, so registering while the
            // app is already started calls onEnterForeground right away.
            processLifecycle.addObserver(this)
        } catch (e: Exception) {
            // Without a usable ProcessLifecycleOwner the monitor stays
            // inactive; log and carry on.
            Logger.debug("[AppLifecycleMonitor] addObserver failed: ${e.message}")
            // No observer is attached here, so the INITIALIZED check below would say nothing
            // useful.
            return
        }

        // Diagnostic: `ProcessLifecycleOwner` initializes via the
        // `androidx.startup.InitializationProvider` content provider.
        // If that provider is missing or has been removed in the host's
        // manifest, this lifecycle stays at `INITIALIZED` forever and our
        // `onEnterBackground` / `onEnterForeground` callbacks never fire.
        if (processLifecycle.currentState == Lifecycle.State.INITIALIZED) {
            Logger.warn(
                "[AppLifecycleMonitor] ProcessLifecycleOwner is still INITIALIZED " +
                    "— foreground/background callbacks may never fire. " +
                    "The host app may have removed the androidx.startup InitializationProvider " +
                    "from its manifest."
            )
        }
    }

    @MainThread
    fun unregister() {
        try {
            processLifecycle.removeObserver(this)
        } catch (e: Exception) {
            Logger.debug("[AppLifecycleMonitor] removeObserver failed: ${e.message}")
        }
    }

    /**
     * These are process-wide events, sent when the app as a whole stops or starts, not once per
     * activity.
     */
    @MainThread
    override fun onStop(owner: LifecycleOwner) {
        onEnterBackground()
    }

    @MainThread
    override fun onStart(owner: LifecycleOwner) {
        onEnterForeground()
    }
}
