package ai.evvetia.zerotalk

/**
 * Network connectivity observer.
 */
interface ConnectivityMonitor {
    fun register()
    /**
     * NetworkMonitor ignores failures here, including when register never succeeded.
     */
    fun unregister()
}
