/*
 * Logs each tap on the disabled equalizer through AppLog. When a switch view is given, it fades
 * the view to 30% opacity and back once, 150 ms each way, so about 300 ms in all.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Records a touch on the disabled equalizer and points the user at the switch that turns it on.
 */
object EqAnalytics {
    enum class Source { EQ }

    object Tracker {
        fun track(activity: Activity, switchView: View?, source: Source) {
            AppLog.log("disabled_click source=$source activity=${activity.javaClass.simpleName}")
            switchView?.startAnimation(AlphaAnimation(1f, 0.3f).apply {
                duration = 150
                repeatCount = 1
                repeatMode = Animation.REVERSE
            })
        }
    }
}
