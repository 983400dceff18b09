package unnamed

/** Which side of a shared audio session a service plays: its own effects, or another player's. */
enum class MasterType {
    MASTER,
    SLAVE
}
