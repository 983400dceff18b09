/*
 * Keeps an equalizer service in the foreground with a custom ongoing notification, and listens for
 * band-mode, screen-off and start-foreground broadcasts. onCreate builds the shared notification
 * builder and its channel, then registers the receiver, which onDestroy unregisters.
 * updateNotification fills a collapsed and an expanded RemoteViews layout with the same text and
 * click intents, colors them through ColorCallback, and posts them through
 * startForegroundNotification. When the platform refuses a foreground start, that method launches
 * ForegroundPixelActivity instead. The receiver writes isTenBand and isSlaveOpen reports it;
 * subclasses supply isEqEnabled and onNightModeChanged.
 */
package unnamed

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

import com.fenvaro.eqlibrary.activity.EqOnePixelActivity
import com.fenvaro.eqlibrary.activity.ForegroundPixelActivity
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

abstract class EqualizerNotificationService : BaseEqualizerService() {

    /**
     * Assigned only in onCreate and shared by every startForeground call, so each call posts the
     * views most recently set by updateNotification. Touching it before assignment throws
     * UninitializedPropertyAccessException, which the surrounding catch blocks absorb.
     */
    private lateinit var builder: NotificationCompat.Builder
    /**
     * Seeded from FeatureFlags at construction; afterwards only stateReceiver changes it, since
     * the setter is private.
     */
    var isTenBand = FeatureFlags.getInstance().isOpen()
        private set

    private val stateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent is ignored.
            intent ?: return

            if (TextUtils.equals(intent.action, EqActions.getInstance(context).tenBandChangedAction())) {
                // If the extra is missing, the current value is kept. The key must match the one
                // used in sendTenBandBroadcast.
                isTenBand = intent.getBooleanExtra("bundle_is_changed_ten_band", isTenBand)
                LogUtils.log("isTenBand=${isTenBand}")
                // isTenBand is assigned before this call, so anything reading isSlaveOpen during
                // the update sees the new mode.
                if (isEqEnabled) {
                    applyDefaultEq()
                } else {
                    updateEqualizer(true, -3)
                }

            } else if (TextUtils.equals(intent.action, Intent.ACTION_SCREEN_OFF)) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service rather than an activity context. Any failure is only printed.
                    startActivity(
                        IntentFactory.createIntent(this@EqualizerNotificationService, EqOnePixelActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else if (TextUtils.equals(intent.action, EqActions.getInstance(context).startForegroundAction())) {
                // Below Android 12 this action does nothing. It uses notification id 1, as
                // startForegroundNotification does, so it replaces the same notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        startForeground(1, builder.build())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the night bits are compared, so UI_MODE_NIGHT_UNDEFINED triggers nothing. Yes and
        // no reach the same hook, so the subclass must read the current mode itself.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> onNightModeChanged()
            Configuration.UI_MODE_NIGHT_NO -> onNightModeChanged()
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // The channel id "channel" must match the NotificationChannel created below for
            // Android 8 and later.
            builder = NotificationCompat.Builder(application, "channel")
            // Marks the notification as a group summary only when the device manufacturer string
            // matches, ignoring case.
            builder.setGroup("group").setGroupSummary(Build.MANUFACTURER.equals("vivo", true))
            builder.setSmallIcon(getSmallIconRes())
            builder.setOngoing(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mChannel = NotificationChannel("channel", resources.getString(R.string.fenvaro_eq_dialog_title), NotificationManager.IMPORTANCE_LOW)
                val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(mChannel)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(EqActions.getInstance(this).tenBandChangedAction())
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(EqActions.getInstance(this).startForegroundAction())
        // Android 13 and later need an export flag for runtime receivers. RECEIVER_NOT_EXPORTED
        // still accepts broadcasts this app sends to its own package, such as
        // sendTenBandBroadcast's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, intentFilter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must pair with the single registerReceiver in onCreate. A second unregister would throw
        // IllegalArgumentException.
        unregisterReceiver(stateReceiver)
    }

    abstract val isEqEnabled: Boolean

    /**
     * 生效EQ
     */
    fun applyDefaultEq() {
        updateEqualizer(true, -3)
    }

    /**
     * 启用或禁用EQ
     */
    fun setEqEnabled(isEnable: Boolean) {
        updateEqualizer(isEnable, -1)
    }

    /**
     * Called from onConfigurationChanged whenever the night flag is yes or no.
     */
    abstract fun onNightModeChanged()

    /**
     * 根据通知栏主题设置两个布局的文字颜色
     */
    class ColorCallback(private val viewsA: RemoteViews, private val viewsB: RemoteViews, private val service: EqualizerNotificationService) : NotificationColorHelper.Companion.TextColorCallback {
        override fun onLightThemeChanged(changed: Boolean) {
            if (changed) {
                viewsA.setTextColor(R.id.tv_smallNotification_title, Color.BLACK)
                viewsA.setTextColor(R.id.tv_smallNotification_subtitle, Color.BLACK)
                viewsA.setTextColor(R.id.tv_smallNotification_subtitle2, Color.BLACK)

                viewsB.setTextColor(R.id.tv_smallNotification_title, Color.BLACK)
                viewsB.setTextColor(R.id.tv_smallNotification_subtitle, Color.BLACK)
                viewsB.setTextColor(R.id.tv_smallNotification_subtitle2, Color.BLACK)
            }
        }

        override fun onDarkThemeChanged(changed: Boolean) {
            if (changed) {
                val whiteColor = ColorResolver.getColor(service, R.color.lib_dark_notification_text)

                viewsA.setTextColor(R.id.tv_smallNotification_title, whiteColor)
                viewsA.setTextColor(R.id.tv_smallNotification_subtitle, whiteColor)
                viewsA.setTextColor(R.id.tv_smallNotification_subtitle2, whiteColor)

                viewsB.setTextColor(R.id.tv_smallNotification_title, whiteColor)
                viewsB.setTextColor(R.id.tv_smallNotification_subtitle, whiteColor)
                viewsB.setTextColor(R.id.tv_smallNotification_subtitle2, whiteColor)
            }
        }
    }

    /**
     * Rebuilds both layouts from scratch on every call. bass and virtualizer accept any type: an
     * Int goes through the subtitle format, a String through the title format, and anything else
     * gives an empty suffix. For example, bass = 5 formats 5, while bass = 5L shows only the
     * bass-boost label.
     */
    fun updateNotification(
            presetName: String?, bass: Any,
            virtualizer: Any, eqSwitchIconID: Int,
            pendingIntent: PendingIntent?
    ) {
        try {
            val views = RemoteViews(packageName, R.layout.lib_notification_small)
            // One Intent serves both buttons. Its action is set to close, made into a
            // PendingIntent, then switched to the switch action for the second button.
            val intent = Intent()
            intent.setPackage(packageName)
            intent.action = EqActions.getInstance(this).closeNotificationAction()
            try {
                views.setOnClickPendingIntent(R.id.img_smallNotification_close, IntentFactory.createPendingIntent(applicationContext, intent))
                intent.action = EqActions.getInstance(this).eqSwitchAction()
                views.setOnClickPendingIntent(R.id.img_smallNotification_eqSwitch, IntentFactory.createPendingIntent(applicationContext, intent))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            views.setImageViewResource(R.id.img_smallNotification_eqSwitch, eqSwitchIconID)
            // The root tap target is set only when a PendingIntent is supplied. Otherwise the
            // layout keeps no root click action.
            if (pendingIntent != null) {
                try {
                    views.setOnClickPendingIntent(R.id.rl_small_notification_root, pendingIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A null presetName is formatted as an empty string.
            val title = String.format(resources.getString(R.string.equalizer2_format_small_notification_title), presetName ?: "")
            val bassText = when (bass) {
                is Int -> {
                    String.format(resources.getString(R.string.equalizer2_format_small_notification_subtitle), bass)
                }
                is String -> {
                    String.format(resources.getString(R.string.equalizer2_format_small_notification_title), bass)
                }
                else -> {
                    ""
                }
            }
            val virtualizerText = when (virtualizer) {
                is Int -> {
                    String.format(resources.getString(R.string.equalizer2_format_small_notification_subtitle), virtualizer)
                }
                is String -> {
                    String.format(resources.getString(R.string.equalizer2_format_small_notification_title), virtualizer)
                }
                else -> {
                    ""
                }
            }
            // Each line is a fixed label followed by the formatted value.
            views.setTextViewText(R.id.tv_smallNotification_title, resources.getString(R.string.equalizer_main_equalizer) + title)
            views.setTextViewText(R.id.tv_smallNotification_subtitle, resources.getString(R.string.equalizer_main_bass_boost) + bassText)
            views.setTextViewText(R.id.tv_smallNotification_subtitle2, resources.getString(R.string.equalizer_main_virtualizer) + virtualizerText)

            views.setImageViewResource(R.id.img_smallNotification_icon, R.mipmap.ic_launcher)
            // The app icon is hidden only when the device runs Android 12 or later and the app
            // also targets it.
            views.setInt(R.id.img_smallNotification_icon, "setVisibility", if (isAndroid12OrLater) View.GONE else View.VISIBLE)

            // The expanded layout gets the same intents, icon and text as the collapsed one.
            val views2 = RemoteViews(packageName, R.layout.lib_notification_small2)
            val intent2 = Intent()
            intent2.setPackage(packageName)
            intent2.action = EqActions.getInstance(this).closeNotificationAction()
            try {
                views2.setOnClickPendingIntent(R.id.img_smallNotification_close, IntentFactory.createPendingIntent(applicationContext, intent2))
                intent2.action = EqActions.getInstance(this).eqSwitchAction()
                views2.setOnClickPendingIntent(R.id.img_smallNotification_eqSwitch, IntentFactory.createPendingIntent(applicationContext, intent2))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            views2.setImageViewResource(R.id.img_smallNotification_eqSwitch, eqSwitchIconID)
            if (pendingIntent != null) {
                try {
                    views2.setOnClickPendingIntent(R.id.rl_small_notification_root, pendingIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            views2.setTextViewText(R.id.tv_smallNotification_title, resources.getString(R.string.equalizer_main_equalizer) + title)
            views2.setTextViewText(R.id.tv_smallNotification_subtitle, resources.getString(R.string.equalizer_main_bass_boost) + bassText)
            views2.setTextViewText(R.id.tv_smallNotification_subtitle2, resources.getString(R.string.equalizer_main_virtualizer) + virtualizerText)

            views2.setImageViewResource(R.id.img_smallNotification_icon, R.mipmap.ic_launcher)
            views2.setInt(R.id.img_smallNotification_icon, "setVisibility", if (isAndroid12OrLater) View.GONE else View.VISIBLE)

            // The text color is checked against lib_notification_small's title view. Both layouts
            // go to the callback before they are attached to builder below.
            NotificationColorHelper.checkTextColor(this, R.layout.lib_notification_small, R.id.tv_smallNotification_title, ColorCallback(views, views2, this))

            builder.setCustomContentView(views)
            builder.setCustomBigContentView(views2)
            // Reposting is what makes the new views visible. If anything above throws, the
            // exception is printed and this update is not posted.
            startForegroundNotification()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 以前台服务显示通知，Android 12 不允许时改为打开透明Activity
     */
    fun startForegroundNotification() {
        try {
            startForeground(1, builder.build())
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (e is ForegroundServiceStartNotAllowedException) {
                    startForegroundPixelActivity()
                }
            } else {
                e.printStackTrace()
            }
        }
    }

    open fun refreshNotification() {
        // Delegates to refresh from BaseEqualizerService; subclasses may override.
        refresh()
    }

    /** The slave side is the ten-band mode: the -3 sync switches to it. */
    override fun isSlaveOpen(): Boolean = isTenBand

    fun applyPreset(isEnable: Boolean, type: Int) {
        // Passes type through to updateEqualizer unchanged, unlike applyDefaultEq and
        // setEqEnabled, which fix it.
        updateEqualizer(isEnable, type)
    }

    /**
     * Both conditions must hold: for example, a device on Android 12 running an app that targets
     * an older SDK gives false.
     */
    val isAndroid12OrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.S

    fun startForegroundPixelActivity() {
        try {
            startActivity(
                IntentFactory.createIntent(this, ForegroundPixelActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object TenBandSender {
        /**
         * volumeBackgrounds and volumeLevels each hold four entries.
         */
        @JvmField
        val volumeBackgrounds = intArrayOf(R.id.img_volume_bg_01, R.id.img_volume_bg_02, R.id.img_volume_bg_03, R.id.img_volume_bg_04)

        @JvmField
        val volumeLevels = intArrayOf(60, 100, 150, 200)

        /**
         * Setting the package keeps delivery inside this app, which lets the non-exported
         * stateReceiver receive it. The extra key matches the one stateReceiver reads.
         */
        fun sendTenBandBroadcast(context: Context, isTenBand: Boolean) {
            val intent = Intent(EqActions.getInstance(context).tenBandChangedAction())
            intent.setPackage(context.packageName)
            intent.putExtra("bundle_is_changed_ten_band", isTenBand)
            context.sendBroadcast(intent)
        }
    }
}
