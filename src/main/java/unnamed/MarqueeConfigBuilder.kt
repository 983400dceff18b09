package unnamed

class MarqueeConfigBuilder {
    private var background = 0
    private var progressColor = 0
    private var offColor = 0
    private var trackColor = 0
    private var thumbColor = 0

    fun setBackground(color: Int) = apply { background = color }

    fun setProgressColor(color: Int) = apply { progressColor = color }

    fun setOffColor(color: Int) = apply { offColor = color }

    fun setTrackColor(color: Int) = apply { trackColor = color }

    fun setThumbColor(color: Int) = apply { thumbColor = color }

    fun build() = MarqueeConfig(background, progressColor, offColor, trackColor, thumbColor)
}
