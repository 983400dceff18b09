package unnamed

/** Switches the band mode: forMode(tenBand).commit() makes EqBands count 10 or 5 bands. */
class ModeSwitcher private constructor(private val tenBand: Boolean) {

    fun commit() {
        EqBands.setTenBand(tenBand)
    }

    companion object {
        @JvmStatic
        fun forMode(tenBand: Boolean): ModeSwitcher = ModeSwitcher(tenBand)
    }
}
