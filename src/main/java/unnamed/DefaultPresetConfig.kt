package unnamed

/**
 * The default ids handed to the preset database builder.
 */
data class DefaultPresetConfig(val themeId: Int)
