/*
 * Holds the current band frequencies in Hz as a volatile reference swapped between two fixed
 * tables, so bandCount and the labels change at once for every reader after setTenBand.
 */
package unnamed

/**
 * The equalizer's bands as the app shows them: 5 bands, or 10 in ten-band mode. ModeSwitcher
 * switches the count.
 */
object EqBands {
    private val FIVE = intArrayOf(60, 230, 910, 3600, 14000)
    private val TEN = intArrayOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

    @Volatile
    private var frequencies = FIVE

    @JvmStatic
    fun bandCount(): Int = frequencies.size

    @JvmStatic
    fun setTenBand(tenBand: Boolean) {
        frequencies = if (tenBand) TEN else FIVE
    }

    /** "60Hz", "1kHz", "3.6kHz". */
    @JvmStatic
    fun labelFor(band: Int): String {
        // band must be below bandCount(), which drops to 5 when ten-band mode is left.
        val hz = frequencies[band]
        if (hz < 1000) return "${hz}Hz"
        return if (hz % 1000 == 0) "${hz / 1000}kHz" else "${hz / 1000.0}kHz"
    }
}
