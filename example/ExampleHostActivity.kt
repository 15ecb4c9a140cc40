/*
 * Registers itself as the SDK's listener before calling boot, so events raised while booting
 * already reach its print handlers. It then boots, shows the messenger only on success, and passes
 * any push token at once, before the widget is ready. Every listener method only prints, except
 * the permission one, which reads the real permission state and answers the SDK.
 */
package ai.evvetia.zerotalk.example

import ai.evvetia.zerotalk.BootStatus
import ai.evvetia.zerotalk.ZeroTalk
import ai.evvetia.zerotalk.ZeroTalkConfig
import ai.evvetia.zerotalk.ZeroTalkConnectionStatus
import ai.evvetia.zerotalk.ZeroTalkError
import ai.evvetia.zerotalk.ZeroTalkListener
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle

/**
 * The shortest host app: it listens to ZeroTalk and prints each event, boots with the backend that
 * its intent names, shows the messenger once booted, hands over its push token, and forwards its
 * activity results, configuration changes and permission outcomes.
 */
class ExampleHostActivity : Activity(), ZeroTalkListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZeroTalk.setListener(this)
        // The intent must carry EXTRA_API_BASE_URL, because without it the !! throws and onCreate
        // fails; the other three values are fixed.
        val config = ZeroTalkConfig(
            pluginKey = "pk_test_example",
            apiBaseUrl = intent.getStringExtra(EXTRA_API_BASE_URL)!!,
            wsUrl = "wss://localhost/ws",
            cdnBaseUrl = "https://localhost/widget",
        )
        ZeroTalk.boot(this, config) { status ->
            println("boot: " + if (status is BootStatus.Failed) "failed, ${status.error::class.simpleName}" else "success")
            // A failed boot prints only the error's class name, such as "failed, BootTimeout", and
            // leaves the messenger hidden.
            if (status is BootStatus.Success) ZeroTalk.showMessenger(this)
        }
        // BootTest shows that a token given before ready is held and then sent once, with the
        // session, after ready.
        intent.getStringExtra(EXTRA_PUSH_TOKEN)?.let { ZeroTalk.initPushToken(it) }
    }

    override fun onError(error: ZeroTalkError) = println("error: ${error::class.simpleName}")

    override fun onBadgeChanged(count: Int) = println("unread: $count")

    override fun onLinkClicked(url: String): Boolean {
        println("link: $url")
        return false
    }

    override fun onRouteRequested(view: String) = println("route: $view")

    override fun onConnectionStatusChanged(status: ZeroTalkConnectionStatus) = println("connection: ${status.value}")

    override fun onMessengerShow() = println("messenger shown")

    override fun onMessengerHide() = println("messenger hidden")

    override fun onPermissionRequested(type: String) {
        // Any type other than "camera", such as "microphone", maps to RECORD_AUDIO. Nothing is
        // asked of the user, so a permission not yet granted is reported as denied.
        val permission = if (type == "camera") Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        val granted = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        println("permission $type: ${if (granted) "granted" else "denied"}")
        ZeroTalk.notifyPermission(type, granted)
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The SDK returns true when the result was its own, so only other results reach the
        // platform.
        if (!ZeroTalk.onActivityResult(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ZeroTalk.onConfigurationChanged(newConfig)
    }

    companion object {
        const val EXTRA_API_BASE_URL = "apiBaseUrl"
        const val EXTRA_PUSH_TOKEN = "pushToken"
    }
}
