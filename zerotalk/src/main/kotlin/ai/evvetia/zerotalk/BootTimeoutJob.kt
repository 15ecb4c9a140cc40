package ai.evvetia.zerotalk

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
        kotlinx.coroutines.delay(timeoutMs)
        coordinator.handleBootTimeout()
    }
}
