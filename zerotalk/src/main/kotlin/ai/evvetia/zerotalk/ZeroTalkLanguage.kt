/*
 * Lists the widget languages; only the two Chinese entries carry a region in their code.
 */
package ai.evvetia.zerotalk

/** Widget language; [rawValue] is the code the widget gets as `lang`. */
enum class ZeroTalkLanguage(val rawValue: String) {
    ENGLISH("en"),
    KOREAN("ko"),
    JAPANESE("ja"),
    CHINESE_SIMPLIFIED("zh-CN"),
    CHINESE_TRADITIONAL("zh-TW"),
    SPANISH("es"),
    FRENCH("fr"),
    GERMAN("de"),
}
