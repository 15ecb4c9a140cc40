package ai.evvetia.zerotalk

/** Boot-status surface for `onBoot` callbacks. */
public sealed class BootStatus {
    /**
     * Carries no data; a single shared instance, checked with `is`.
     */
    public object Success : BootStatus()
    public data class Failed(val error: ZeroTalkError) : BootStatus()
}
