// Stand-in for the outside library's privacy-policy screen: it shows the policy URL as text and
// loads nothing from the network.
package net.fenvaro.android.xmlparser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class PrivacyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra(EXTRA_URL) })
    }

    companion object {
        const val EXTRA_URL = "url"

        fun V0(context: Context?, url: String) {
            context ?: return
            val intent = Intent(context, PrivacyActivity::class.java).putExtra(EXTRA_URL, url)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
