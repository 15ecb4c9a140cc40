/*
 * Exposes the coordinator's onNetworkLost as a no-argument function value for callback
 * registration.
 */
package ai.evvetia.zerotalk

/**
 * Forwards to [ZeroTalkCoordinator.onNetworkLost].
 */
private class NetworkLostCallback(
    private val receiver: ZeroTalkCoordinator,
) : () -> Unit {
    override fun invoke() = receiver.onNetworkLost()
}
