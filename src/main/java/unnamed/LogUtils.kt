package unnamed

/** Log used by the notification service; same log as AppLog. */
object LogUtils {
    @JvmStatic
    fun log(msg: String) {
        AppLog.log(msg)
    }
}
