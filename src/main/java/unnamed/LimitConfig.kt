package unnamed

/**
 * The upper limit of the volume-boost dial. The dial's progress runs 0..maxLimit() and is what the
 * service gets as the loudness gain (in millibels, so 1000 is +10 dB).
 */
class LimitConfig private constructor() {

    fun maxLimit(): Int = MAX_LOUDNESS_GAIN

    companion object {
        private const val MAX_LOUDNESS_GAIN = 1000

        @JvmStatic
        val instance: LimitConfig by lazy { LimitConfig() }
    }
}
