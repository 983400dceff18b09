package unnamed

/**
 * A player with its own broadcast form: the same hand-on as BaseMusicReceiver, with the playing
 * flag read under the key the player uses (the third argument where it has one).
 */
open class UniqueMusicReceiver @JvmOverloads constructor(
    playerPackage: String,
    label: String,
    playingKey: String = "playing"
) : BaseMusicReceiver(playerPackage, label, playingKey)
