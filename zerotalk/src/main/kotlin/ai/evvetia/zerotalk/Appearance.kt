package ai.evvetia.zerotalk

/**
 * UI appearance mode.
 */
public enum class Appearance {
    /**
     * Public enum: renaming a constant changes its name and valueOf results for callers.
     */
    LIGHT,
    DARK,
    SYSTEM
}
