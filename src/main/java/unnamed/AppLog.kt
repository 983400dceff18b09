/*
 * Sends every message to android.util.Log under one tag. Several methods share one level, and the
 * log-prefixed forms simply forward.
 */
package unnamed

import android.util.Log

/** The app's log, all under one tag. */
object AppLog {
    private const val TAG = "Equalizer"

    /**
     * log and debug write the same debug-level message.
     */
    @JvmStatic
    fun log(msg: String) = Log.d(TAG, msg)

    @JvmStatic
    fun debug(msg: String) = Log.d(TAG, msg)

    @JvmStatic
    fun info(msg: String) = Log.i(TAG, msg)

    @JvmStatic
    fun verbose(msg: String) = Log.v(TAG, msg)

    /** Logs the calling method. */
    @JvmStatic
    fun trace() = Log.v(TAG, Throwable().stackTrace.getOrNull(1)?.toString() ?: "trace")

    /**
     * Logs the exception's message, or its toString when the message is null, together with its
     * stack trace.
     */
    @JvmStatic
    fun error(e: Throwable) = Log.e(TAG, e.message ?: e.toString(), e)

    /**
     * logDebug, logError and logException are the same calls under other names.
     */
    @JvmStatic
    fun logDebug(msg: String) = debug(msg)

    @JvmStatic
    fun logError(e: Throwable) = error(e)

    @JvmStatic
    fun logException(e: Throwable) = error(e)
}
