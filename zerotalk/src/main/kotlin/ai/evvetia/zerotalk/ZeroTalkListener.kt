/*
 * Carries the SDK's events to the host: errors, unread count, link and route requests, connection
 * status, messenger visibility and permission requests. Permission requests are answered back
 * through notifyPermission.
 */
package ai.evvetia.zerotalk

/**
 * The host's listener. Only [onError] must be written, so an inline lambda can serve as one; the
 * other events do nothing unless overridden.
 */
fun interface ZeroTalkListener {
    fun onError(error: ZeroTalkError)

    fun onBadgeChanged(count: Int) {}

    /** Returns true when the host handled the link; false lets the SDK open a Custom Tab. */
    fun onLinkClicked(url: String): Boolean = false

    fun onRouteRequested(view: String) {}

    fun onConnectionStatusChanged(status: ZeroTalkConnectionStatus) {}

    fun onMessengerShow() {}

    fun onMessengerHide() {}

    /** The widget asks for a runtime permission; answer with [ZeroTalk.notifyPermission]. */
    fun onPermissionRequested(type: String) {}
}
