package unnamed

/**
 * A single process-wide instance holds one flag that starts true. The flag is volatile, so a value
 * written on one thread is seen by reads on other threads.
 */
class SettingsManager private constructor() {
    @Volatile
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    companion object {
        private val instance = SettingsManager()

        @JvmStatic
        fun getInstance(): SettingsManager = instance
    }
}
