/*
 * Stored as a volatile Boolean, so a write on one thread is seen at once by readers on others; it
 * starts false.
 */
package unnamed

/**
 * One process-wide flag: whether the EQ is off. SelfEqualizerEnableUpdate sets it, and the preset
 * list widget highlights the selected row only while it is false.
 */
object EqStatus {
    @Volatile
    private var eqOff = false

    fun setEqOff(eqOff: Boolean) {
        this.eqOff = eqOff
    }

    fun isEqOff(): Boolean = eqOff
}
