package unnamed

/**
 * One process-wide flag. SelfEqualizerEnableUpdate sets it to the negation of the EQ state, and
 * the preset list widget highlights the selected row only while it is false.
 */
object EqStatus {
    @Volatile
    private var on = false

    fun setOn(on: Boolean) {
        this.on = on
    }

    fun isOn(): Boolean = on
}
