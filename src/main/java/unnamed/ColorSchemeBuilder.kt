/*
 * Collects five colour ints through chained setters and publishes them as one immutable
 * ColorScheme in the shared current field.
 */
package unnamed

/**
 * Builds the colours of the custom EQ screen. commit() makes them the current scheme, which the
 * band sliders (progress, thumb, shadow) and the preset list (background, text) draw with.
 */
class ColorSchemeBuilder {
    class ColorScheme(
        val background: Int,
        val textColor: Int,
        val progressColor: Int,
        val thumbColor: Int,
        val shadowColor: Int
    )

    /**
     * A colour that is never set stays 0, which is fully transparent.
     */
    private var background = 0
    private var textColor = 0
    private var progressColor = 0
    private var thumbColor = 0
    private var shadowColor = 0

    fun background(color: Int) = apply { background = color }
    fun textColor(color: Int) = apply { textColor = color }
    fun progressColor(color: Int) = apply { progressColor = color }
    fun thumbColor(color: Int) = apply { thumbColor = color }
    fun shadowColor(color: Int) = apply { shadowColor = color }

    fun commit() {
        // Later setter calls do not affect the committed scheme until commit runs again.
        current = ColorScheme(background, textColor, progressColor, thumbColor, shadowColor)
    }

    companion object {
        @Volatile
        @JvmStatic
        var current: ColorScheme? = null
    }
}
