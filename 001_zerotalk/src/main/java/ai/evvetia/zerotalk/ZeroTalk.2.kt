package ai.evvetia.zerotalk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

// MARK: — Activity discovery

/**
 * Walk the [ContextWrapper] chain until we reach an [Activity];
 * returns null when the chain holds none.
 */
internal fun Context.resolveActivity(): Activity? {
    var ctx: Context = this
    while (ctx is ContextWrapper) {
        // Checked before unwrapping, since an Activity is itself a ContextWrapper.
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
