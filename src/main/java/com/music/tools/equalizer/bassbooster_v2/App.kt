/*
 * Holds a single start-up step that creates the preset database if needed.
 */
package com.music.tools.equalizer.bassbooster_v2

/**
 * Start-up work of the main screen.
 */
object App {
    /** Makes sure the preset database exists before the screen reads presets. */
    @JvmStatic
    fun initialize() {
        EqualizerDatabase.ensureDatabase()
    }
}
