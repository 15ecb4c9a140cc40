/*
 * Holds the debug flag, fixed to true here.
 */
package ai.evvetia.zerotalk

/** The library's build constants, as Android's build generates them for the debug variant. */
object BuildConfig {
    const val DEBUG: Boolean = true
}
