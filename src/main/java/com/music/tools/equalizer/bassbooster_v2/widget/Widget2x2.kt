/*
 * Draws a 2x2 home-screen widget with one master switch image and an enter button. The switch
 * picture follows the service's total-enabled state, a tap on it sends the total-switch action to
 * MusicEffectService, and a tap on enterBtn opens MainActivity. onUpdate draws nothing itself: it
 * stores its ids and sends a broadcast built from TAG, while refreshViews reads state from a live
 * MusicEffectService and pushes the views. The appWidgetIds field links the two and decides
 * whether only those ids or every placed instance gets updated.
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

import unnamed.Constants
import unnamed.IntentFactory

class Widget2x2 : AppWidgetProvider() {
    /**
     * Null until onUpdate runs. Once set, refreshViews updates only these ids instead of every
     * instance of the provider.
     */
    var appWidgetIds: IntArray? = null

    fun refreshViews(service: MusicEffectService) {
        val views = RemoteViews(service.packageName, R.layout.widget2x2_layout)
        if (service.isTotalEnabled()) {
            views.setImageViewResource(R.id.totalSwitch, R.drawable.widget_total_switch_open)
        } else {
            views.setImageViewResource(R.id.totalSwitch, R.drawable.widget_total_switch_close)
        }
        run {
            val intent = IntentFactory.createIntent(service, MusicEffectService::class.java)
            intent.action = Constants.getInstance(service).totalSwitchAction()

            try {
                views.setOnClickPendingIntent(
                    R.id.totalSwitch, if (android.os.Build.VERSION.SDK_INT >= 26) {
                        IntentFactory.foregroundServicePendingIntent(service, intent)
                    } else {
                        IntentFactory.servicePendingIntent(service, intent)
                    }
                )
            } catch (e: Exception) {
                // A failed binding is only logged. The image is still pushed, so the switch shows
                // its state but a tap may do nothing.
                e.printStackTrace()
            }
        }

        run {
            val intent = IntentFactory.createIntent(service, MainActivity::class.java)
            try {
                views.setOnClickPendingIntent(R.id.enterBtn, IntentFactory.activityPendingIntent(service, intent))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val manager = AppWidgetManager.getInstance(service)
        try {
            // Copied to a local val because a mutable property cannot be smart-cast after the null
            // check.
            val ids = appWidgetIds
            if (ids != null) {
                manager.updateAppWidget(ids, views)
            } else {
                manager.updateAppWidget(
                    ComponentName(service, Widget2x2::class.java),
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
        this.appWidgetIds = appWidgetIds
        val intent = IntentFactory.createActionIntent(context, TAG)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        context.sendBroadcast(intent)
    }

    companion object {
        private val TAG = Widget2x2::class.java.simpleName

        /** The broadcast onUpdate sends (IntentFactory.createActionIntent with TAG). */
        val REFRESH_ACTION: String = IntentFactory.refreshAction(TAG)
        private var instance: Widget2x2? = null

        /**
         * The outer check skips the lock once the instance exists. The inner check stops two
         * threads that both passed the outer one from each creating an instance.
         */
        fun getInstance(): Widget2x2? {
            if (instance == null) {
                synchronized(Widget2x2::class.java) {
                    if (instance == null) {
                        instance = Widget2x2()
                    }
                }
            }
            return instance
        }
    }

}
