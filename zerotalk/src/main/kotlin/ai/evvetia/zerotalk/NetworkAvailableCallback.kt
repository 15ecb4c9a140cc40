/*
 * Exposes the coordinator's onNetworkAvailable as a no-argument function value for callback
 * registration.
 */
package ai.evvetia.zerotalk

/**
 * Forwards to [ZeroTalkCoordinator.onNetworkAvailable].
 */
private class NetworkAvailableCallback(
    private val receiver: ZeroTalkCoordinator,
) : () -> Unit {
    override fun invoke() = receiver.onNetworkAvailable()
}
