package unnamed

/**
 * Colours of the edge-light sweep and its seek bars, all colour ints.
 */
data class MarqueeConfig(
    val background: Int,
    val progressColor: Int,
    val offColor: Int,
    val trackColor: Int,
    val thumbColor: Int
)
