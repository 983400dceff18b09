/*
 * Draws a 4x2 home-screen widget with four effect switches (equalizer, bass boost, virtualizer,
 * volume boost) and an enter button. Each switch image is picked from the matching
 * MusicEffectService state, and each tap sends that effect's action back to the service.
 * refreshViews does all the drawing and returns without touching the widget when it is given no
 * service. onUpdate only records its ids and sends a broadcast built from TAG. The appWidgetIds
 * field is the state they share: once set, refreshViews updates only those ids; otherwise it
 * updates every placed instance of this provider.
 */
package com.music.tools.equalizer.bassbooster_v2.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

import unnamed.IntentFactory

class Widget4x2 : AppWidgetProvider() {
    /**
     * Written by onUpdate and read by refreshViews. Null means the update goes to every instance
     * through the ComponentName.
     */
    var appWidgetIds: IntArray? = null

    fun refreshViews(service: MusicEffectService?) {
        // A null service leaves the widget as it was, because the switch states can only be read
        // from the service.
        if (service == null) {
            return
        }
        val views = RemoteViews(service.packageName, R.layout.widget4x2_layout)
        // All four images are set on every call, so one RemoteViews carries the complete state and
        // no switch keeps an older picture.
        if (service.isEqEnabled2()) {
            views.setImageViewResource(R.id.eqSwitch, R.drawable.widget_eq_open)
        } else {
            views.setImageViewResource(R.id.eqSwitch, R.drawable.widget_eq_close)
        }
        if (service.isBassEnabled()) {
            views.setImageViewResource(R.id.bassBoostSwitch, R.drawable.widget_bassboost_open)
        } else {
            views.setImageViewResource(R.id.bassBoostSwitch, R.drawable.widget_bassboost_close)
        }
        if (service.isVirtualizerEnabled()) {
            views.setImageViewResource(R.id.virtualizerSwitch, R.drawable.widget_virtualizer_open)
        } else {
            views.setImageViewResource(R.id.virtualizerSwitch, R.drawable.widget_virtualizer_close)
        }
        if (service.isVolumeBoostEnabled()) {
            views.setImageViewResource(R.id.volumeBoostSwitch, R.drawable.widget_volume_boost_open)
        } else {
            views.setImageViewResource(R.id.volumeBoostSwitch, R.drawable.widget_volume_boost_close)
        }
        run {
            // Each switch gets its own intent with a distinct action. Intents that differ only in
            // extras would resolve to the same PendingIntent, so the four taps are kept apart by
            // action.
            val intent = IntentFactory.createIntent(service, MusicEffectService::class.java)
            intent.action = MusicEffectService.eqAction

            try {
                views.setOnClickPendingIntent(
                    R.id.eqSwitch, if (android.os.Build.VERSION.SDK_INT >= 26) {
                        IntentFactory.foregroundServicePendingIntent(service, intent)
                    } else {
                        IntentFactory.servicePendingIntent(service, intent)
                    }
                )
            } catch (e: Exception) {
                // A failing binding is only logged, so the remaining switches and the final widget
                // update still go ahead.
                e.printStackTrace()
            }
        }

        run {
            val intent = IntentFactory.createIntent(service, MusicEffectService::class.java)
            intent.action = MusicEffectService.bassBoostAction

            try {
                views.setOnClickPendingIntent(
                    R.id.bassBoostSwitch, if (android.os.Build.VERSION.SDK_INT >= 26) {
                        IntentFactory.foregroundServicePendingIntent(service, intent)
                    } else {
                        IntentFactory.servicePendingIntent(service, intent)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        run {
            val intent = IntentFactory.createIntent(service, MusicEffectService::class.java)
            intent.action = MusicEffectService.virtualizerAction

            try {
                views.setOnClickPendingIntent(
                    R.id.virtualizerSwitch, if (android.os.Build.VERSION.SDK_INT >= 26) {
                        IntentFactory.foregroundServicePendingIntent(service, intent)
                    } else {
                        IntentFactory.servicePendingIntent(service, intent)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        run {
            val intent = IntentFactory.createIntent(service, MusicEffectService::class.java)
            intent.action = MusicEffectService.volumeBoostAction

            try {
                views.setOnClickPendingIntent(
                    R.id.volumeBoostSwitch, if (android.os.Build.VERSION.SDK_INT >= 26) {
                        IntentFactory.foregroundServicePendingIntent(service, intent)
                    } else {
                        IntentFactory.servicePendingIntent(service, intent)
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        run {
            val intent = IntentFactory.createIntent(service, MainActivity::class.java)
            // enterBtn opens MainActivity rather than sending a service action.
            views.setOnClickPendingIntent(R.id.enterBtn, IntentFactory.activityPendingIntent(service, intent))
        }
        val manager = AppWidgetManager.getInstance(service)
        try {
            // Local copy so the null check smart-casts. updateAppWidget replaces the whole layout
            // for the chosen ids.
            val ids = appWidgetIds
            if (ids != null) {
                manager.updateAppWidget(ids, views)
            } else {
                manager.updateAppWidget(
                    ComponentName(service, Widget4x2::class.java),
                    views
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, this.appWidgetIds)
        // Stored after super.onUpdate, so later refreshViews calls on this object target these
        // ids. This method itself only sends the broadcast.
        this.appWidgetIds = appWidgetIds
        val intent = IntentFactory.createActionIntent(context, TAG)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        context.sendBroadcast(intent)
    }

    companion object {
        private val TAG = Widget4x2::class.java.simpleName

        /** The broadcast onUpdate sends (IntentFactory.createActionIntent with TAG). */
        val REFRESH_ACTION: String = IntentFactory.refreshAction(TAG)
        private var instance: Widget4x2? = null

        /**
         * The outer check avoids the lock once the instance exists. The inner check, under the
         * lock, keeps two racing threads from creating two instances.
         */
        fun getInstance(): Widget4x2? {
            if (instance == null) {
                synchronized(Widget4x2::class.java) {
                    if (instance == null) {
                        instance = Widget4x2()
                    }
                }
            }
            return instance
        }
    }

}
