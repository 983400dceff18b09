/*
 * Supplies the rows of a preset list widget through a RemoteViewsService. onGetViewFactory passes
 * the widget ids from the binding intent into a WidgetListFactory. That factory fills a fixed
 * table of sixteen titles in onCreate and again in onDataSetChanged, loading ThemeManager's
 * equalizer list first if it is empty. Row 0 names the current preset or shows the custom label,
 * and each later row names one preset in list order. getViewAt builds each row's view, highlights
 * the selected row while the equalizer is on, and attaches a fill-in intent that sends the row
 * position and widget ids to MusicEffectService.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.music.tools.equalizer.bassbooster_v2.EqualizerDatabase
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppSettings
import unnamed.DisplayUtils
import unnamed.EqStatus
import unnamed.IntentFactory
import unnamed.ThemeManager

class UpdateService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // The array is null when the intent lacks the extra, and the factory passes it unchanged
        // into every click intent.
        val widgetIds = intent.getIntArrayExtra("widgetIds")
        return WidgetListFactory(applicationContext, widgetIds)
    }

    inner class WidgetListFactory(private val context: Context, private val widgetIds: IntArray?) :
        RemoteViewsFactory {
        private var selectedIndex = 0
        /**
         * Sixteen slots fix the row count; a slot with no matching preset stays null or keeps a
         * title set by an earlier refresh.
         */
        private var titles = arrayOfNulls<String>(16)

        /**
         * Looper.prepare throws if the thread already has a looper, so it is called only when none
         * exists.
         */
        init { if (Looper.myLooper() == null) Looper.prepare() }

        override fun onCreate() {
            EqualizerDatabase.ensureDatabase()
            if (ThemeManager.equalizers.size <= 0) {
                ThemeManager.loadEqualizers(this@UpdateService)
            }
            // Row 0 shows the current preset; the following rows list the presets in order
            for (i in titles.indices) {
                if (i == 0) {
                    if (DisplayUtils.isCustomSelected(this@UpdateService.applicationContext)) {
                        titles[i] = this@UpdateService.resources.getString(R.string.fenvaro_custom)
                    } else {
                        val index = DisplayUtils.getPresetIndex(this@UpdateService.applicationContext)
                        if (index in 0 until ThemeManager.equalizers.size) {
                            titles[i] = ThemeManager.equalizers[index].name
                        }
                    }
                } else if (i - 1 in 0 until ThemeManager.equalizers.size) {
                    titles[i] = ThemeManager.equalizers[i - 1].name
                }
            }
            selectedIndex = DisplayUtils.getSelectedIndex(context)
            // count is always 16, so a stored index of 20 falls back to row 0.
            selectedIndex = if (selectedIndex < count) selectedIndex else 0
        }

        override fun onDataSetChanged() {
            if (ThemeManager.equalizers.size <= 0) {
                ThemeManager.loadEqualizers(this@UpdateService)
            }
            selectedIndex = DisplayUtils.getSelectedIndex(context)
            selectedIndex = if (selectedIndex < count) selectedIndex else 0
            for (i in titles.indices) {
                if (i == 0) {
                    if (DisplayUtils.isCustomSelected(this@UpdateService.applicationContext)) {
                        titles[i] = this@UpdateService.resources.getString(R.string.fenvaro_custom)
                    } else {
                        val index = AppSettings.getInstance(this@UpdateService.applicationContext).selectedIndex()
                        if (index in ThemeManager.equalizers.indices) {
                            titles[i] = ThemeManager.equalizers[index].name
                        } else {
                            // Unlike onCreate, a stored index that is out of range still gives row
                            // 0 the custom label.
                            titles[i] = this@UpdateService.resources.getString(R.string.fenvaro_custom)
                        }
                    }
                } else if (i - 1 in ThemeManager.equalizers.indices) {
                    titles[i] = ThemeManager.equalizers[i - 1].name
                }
            }
        }

        override fun onDestroy() { /* nothing to release */ }

        override fun getCount(): Int = titles.size

        override fun getViewAt(position: Int): RemoteViews {
            val remoteView = RemoteViews(context.packageName, R.layout.widget_preset_item)
            if (position in titles.indices) {
                remoteView.setTextViewText(R.id.titleTxt, titles[position])
            }
            // Only the selected row is highlighted, and only while EqStatus.isEqOff() returns false.
            if (position == selectedIndex && !EqStatus.isEqOff()) {
                remoteView.setTextColor(R.id.titleTxt, Color.parseColor("#68d6ff"))
            } else {
                remoteView.setTextColor(R.id.titleTxt, Color.WHITE)
            }
            val clickIntent = IntentFactory.intentFor(context, MusicEffectService::class.java)
            clickIntent.action = MusicEffectService.ACTION_WIDGET_PICK_PRESET
            // pos is the row index: 0 is the current-preset row and row n is preset n - 1.
            clickIntent.putExtra("pos", position)
            clickIntent.putExtra("widgetIds", widgetIds)
            remoteView.setOnClickFillInIntent(R.id.itemLayout, clickIntent)
            return remoteView
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        /**
         * Ids equal positions and stay stable because the row count never changes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = true
    }
}
