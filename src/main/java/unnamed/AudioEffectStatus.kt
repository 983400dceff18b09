/*
 * Holds one flag that starts as stopped; @Volatile makes each write visible to other threads.
 */
package unnamed

/** Process-wide record of whether the effect service has been stopped. */
object AudioEffectStatus {
    @Volatile
    private var stopped = true

    @JvmStatic
    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }
}
