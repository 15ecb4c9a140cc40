package ai.evvetia.zerotalk

import kotlinx.coroutines.delay

/**
 * Waits [timeoutMs], then reports the boot timeout via
 * [ZeroTalkCoordinator.handleBootTimeout].
 */
private class BootTimeoutJob(
    private val timeoutMs: Long,
    private val coordinator: ZeroTalkCoordinator,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The delay is cancellable, so cancelling this job before timeoutMs skips the timeout
        // report.
        delay(timeoutMs)
        coordinator.handleBootTimeout()
    }
}
