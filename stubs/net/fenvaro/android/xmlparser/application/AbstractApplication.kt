// Stand-in for the outside library's application base: it remembers the running Application.
package net.fenvaro.android.xmlparser.application

import android.app.Application

open class AbstractApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        current = this
    }

    companion object {
        private var current: Application? = null

        @JvmStatic
        fun getApplication(): Application? = current
    }
}
