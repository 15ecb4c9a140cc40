/*
 * Exposes the coordinator's onEnterBackground as a no-argument function value for callback
 * registration.
 */
package ai.evvetia.zerotalk

/**
 * Forwards to [ZeroTalkCoordinator.onEnterBackground].
 */
private class EnterBackgroundCallback(
    private val receiver: ZeroTalkCoordinator,
) : () -> Unit {
    override fun invoke() = receiver.onEnterBackground()
}
