/*
 * Exposes the coordinator's onEnterForeground as a no-argument function value for callback
 * registration.
 */
package ai.evvetia.zerotalk

/**
 * Forwards to [ZeroTalkCoordinator.onEnterForeground].
 */
private class EnterForegroundCallback(
    private val receiver: ZeroTalkCoordinator,
) : () -> Unit {
    override fun invoke() = receiver.onEnterForeground()
}
