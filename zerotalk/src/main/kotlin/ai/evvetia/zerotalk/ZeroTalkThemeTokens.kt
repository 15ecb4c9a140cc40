/*
 * Holds two maps of CSS custom properties with the same four keys, so switching appearance
 * replaces every token. BootTest expects the light map to be sent through setTheme after a boot.
 */
package ai.evvetia.zerotalk

/** The default semantic CSS tokens for the light and dark appearance: token name to CSS value. */
object ZeroTalkThemeTokens {
    val light: Map<String, String> = mapOf(
        "--zt-background" to "#FDF8EF",
        "--zt-surface" to "#FFFFFF",
        "--zt-text" to "#1F1B16",
        "--zt-primary" to "#2F5BD3",
    )

    val dark: Map<String, String> = mapOf(
        "--zt-background" to "#1F1B16",
        "--zt-surface" to "#2B2620",
        "--zt-text" to "#FDF8EF",
        "--zt-primary" to "#8FB0FF",
    )
}
