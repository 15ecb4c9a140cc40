/*
 * Names the stages the SDK passes through between having no widget and having a ready one.
 */
package ai.evvetia.zerotalk

/** The coordinator's states: IDLE, BOOTING, then HIDDEN or SHOWING once the widget is ready. */
enum class ZeroTalkSDKState {
    IDLE,
    BOOTING,
    HIDDEN,
    SHOWING,
}
