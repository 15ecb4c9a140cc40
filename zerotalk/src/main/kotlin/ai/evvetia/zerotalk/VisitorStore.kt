/*
 * Stores one visitor ID string in a private SharedPreferences file, which prefs reopens on each
 * load, save and delete call.
 */
package ai.evvetia.zerotalk

import android.content.Context
import android.content.SharedPreferences

// VisitorStore — persists the backend-issued visitor ID to SharedPreferences
// `mode=MODE_PRIVATE`. Plain storage (non-secret identifier).
object VisitorStore {

  private const val PREFS_NAME = "ai.evvetia.zerotalk.visitor"
  private const val KEY_VISITOR_ID = "visitor_id"

  /**
   * Returns null when nothing has been saved or after delete.
   */
  fun load(context: Context): String? =
    prefs(context).getString(KEY_VISITOR_ID, null)

  fun save(context: Context, visitorId: String) {
    // apply() writes to disk asynchronously, but the value in memory changes at once.
    prefs(context).edit().putString(KEY_VISITOR_ID, visitorId).apply()
  }

  fun delete(context: Context) {
    prefs(context).edit().remove(KEY_VISITOR_ID).apply()
  }

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
