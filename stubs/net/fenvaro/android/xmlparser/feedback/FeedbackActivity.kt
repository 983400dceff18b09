// Stand-in for the outside library's feedback screen: a plain screen with its title; nothing is sent.
package net.fenvaro.android.xmlparser.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class FeedbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Feedback" })
    }

    companion object {
        const val EXTRA_NIGHT_MODE = "night_mode"

        fun T0(activity: Activity?, nightMode: Int) {
            activity ?: return
            activity.startActivity(Intent(activity, FeedbackActivity::class.java).putExtra(EXTRA_NIGHT_MODE, nightMode))
        }
    }
}
