package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Intents and pending intents of the app. Broadcast intents are limited to this package. Pending
 * intents without explicit flags are FLAG_UPDATE_CURRENT and immutable.
 */
object IntentFactory {
    /** Prefix of the app's fixed action strings (as MusicEffectService's ACTION_* constants). */
    const val ACTION_PREFIX = "sound.effect.bass.booster.equalizer.virtualizer.visualizer"

    private const val DEFAULT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    @JvmStatic
    fun createIntent(context: Context, cls: Class<*>): Intent = Intent(context, cls)

    @JvmStatic
    fun createIntent(context: Context, action: String): Intent = Intent(action).setPackage(context.packageName)

    @JvmStatic
    fun actionIntent(context: Context, action: String): Intent = createIntent(context, action)

    @JvmStatic
    fun broadcastIntent(context: Context, action: String): Intent = createIntent(context, action)

    /** Opens an activity from outside an activity (notification, widget). */
    @JvmStatic
    fun activityIntent(context: Context, cls: Class<*>): Intent =
        Intent(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    @JvmStatic
    fun intentFor(context: Context, cls: Class<*>): Intent = Intent(context, cls)

    /** A widget's refresh broadcast, e.g. tag "Widget2x2"; the widget's REFRESH_ACTION equals it. */
    @JvmStatic
    fun createActionIntent(context: Context, tag: String): Intent = createIntent(context, refreshAction(tag))

    @JvmStatic
    fun refreshAction(tag: String): String = "${ACTION_PREFIX}${tag}_REFRESH_ACTION"

    @JvmStatic
    fun pendingIntent(context: Context, intent: Intent): PendingIntent = activityPendingIntent(context, intent)

    @JvmStatic
    fun activityPendingIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, 0, intent, DEFAULT_FLAGS)

    /**
     * A broadcast, e.g. a notification button. It keeps a copy, as the system does, so the caller
     * may reuse its Intent for the next button.
     */
    @JvmStatic
    fun createPendingIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, 0, Intent(intent), DEFAULT_FLAGS)

    @JvmStatic
    fun servicePendingIntent(context: Context, intent: Intent): PendingIntent =
        servicePendingIntentWithFlags(context, intent, DEFAULT_FLAGS)

    @JvmStatic
    fun foregroundServicePendingIntent(context: Context, intent: Intent): PendingIntent =
        foregroundServicePendingIntentWithFlags(context, intent, DEFAULT_FLAGS)

    @JvmStatic
    fun servicePendingIntentWithFlags(context: Context, intent: Intent, flags: Int): PendingIntent =
        PendingIntent.getService(context, 0, intent, flags)

    /** Before API 26 there are no foreground-service starts, so a plain service start is used. */
    @JvmStatic
    fun foregroundServicePendingIntentWithFlags(context: Context, intent: Intent, flags: Int): PendingIntent =
        if (Build.VERSION.SDK_INT >= 26) PendingIntent.getForegroundService(context, 0, intent, flags)
        else PendingIntent.getService(context, 0, intent, flags)
}
