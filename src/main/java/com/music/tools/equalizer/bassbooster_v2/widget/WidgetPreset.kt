/*
 * Draws a preset-list widget whose rows come from a remote adapter backed by UpdateService. A row
 * tap reaches MusicEffectService as the pick-preset action, and enterBtn opens MainActivity.
 * Unlike the switch widgets, onUpdate draws immediately: it passes its ids to
 * MusicEffectService.updateWidgetIds and then calls refreshViews with the same ids. No ids are
 * stored on the object; refreshViews takes them as a parameter and looks up every placed instance
 * itself when given null.
 */
package com.music.tools.equalizer.bassbooster_v2.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.service.UpdateService

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

import unnamed.IntentFactory

class WidgetPreset : AppWidgetProvider() {

    fun refreshViews(context: Context, appWidgetIds: IntArray?) {
        val views = RemoteViews(context.packageName, R.layout.widget_preset_layout)

        run {
            val intent = IntentFactory.createIntent(context, UpdateService::class.java)
            // The ids travel to UpdateService inside the adapter intent. A null array is stored as
            // a null extra.
            intent.putExtra("widgetIds", appWidgetIds)
            try {
                // Asks the existing lists for these ids to reload their rows. A failure here is
                // only logged, so the layout is still built.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The list's rows are supplied by the service this intent targets.
            views.setRemoteAdapter(R.id.widget_list, intent)
            val pickIntent = IntentFactory.createIntent(context, MusicEffectService::class.java)
            pickIntent.action = MusicEffectService.ACTION_WIDGET_PICK_PRESET

            try {
                // Each row's fill-in intent is merged into pickIntent. From API 31 a template must be
                // marked mutable, or the fill-in extras could not be added.
                views.setPendingIntentTemplate(
                    R.id.widget_list, if (android.os.Build.VERSION.SDK_INT >= 31) {
                        // FLAG_UPDATE_CURRENT | FLAG_MUTABLE
                        IntentFactory.foregroundServicePendingIntentWithFlags(
                            context, pickIntent, (PendingIntent.FLAG_UPDATE_CURRENT
                                    or PendingIntent.FLAG_MUTABLE)
                        )
                    } else {
                        // For API 26 to 30, a foreground-service template with
                        // FLAG_UPDATE_CURRENT, which replaces the extras of an existing matching
                        // PendingIntent. Below 26, a plain service PendingIntent.
                        if (android.os.Build.VERSION.SDK_INT >= 26) {
                            IntentFactory.foregroundServicePendingIntentWithFlags(context, pickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        } else {
                            IntentFactory.servicePendingIntentWithFlags(context, pickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        }
                    }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        run {
            val enterIntent = IntentFactory.createIntent(context, MainActivity::class.java)
            val enterPendingIntent = IntentFactory.activityPendingIntent(context, enterIntent)

            views.setOnClickPendingIntent(R.id.enterBtn, enterPendingIntent)
        }

        val manager = AppWidgetManager.getInstance(context)
        // With given ids, the layout is replaced and the lists are told their data changed, so the
        // rows are rebuilt along with the new views.
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, views)
            manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list)
        } else {
            // With null ids, every placed instance of this provider is fetched. If none are
            // placed, the array is empty.
            val ids = manager.getAppWidgetIds(ComponentName(context, WidgetPreset::class.java))
            manager.updateAppWidget(ids, views)
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // The service receives the ids before the direct refresh below.
        MusicEffectService.updateWidgetIds(appWidgetIds)

        refreshViews(context, appWidgetIds)
    }

    companion object {
        private val TAG = WidgetPreset::class.java.simpleName
        private var instance: WidgetPreset? = null

        /**
         * Creates the instance on the first call and returns that same one afterwards, so the
         * result is never null.
         */
        fun getInstance(): WidgetPreset? {
            if (instance == null) {
                instance = WidgetPreset()
            }
            return instance
        }
    }

}
