/*
 * Application class that wires the app's startup. It installs the context helper when the base
 * context is attached and hands its module list and extra activity class to BaseApplication.
 * onCreate initialises feature flags, the database, settings and the gradient helper in order,
 * then loads equalizers and applies the theme on a background coroutine. The config getters return
 * constants.
 */
package com.music.tools.equalizer.bassbooster_v2

import android.app.Activity
import android.content.Context
import com.fenvaro.marquee.MarqueeOnePixelActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.AppConfigProvider
import unnamed.AppModule
import unnamed.BaseApplication
import unnamed.ContextHelper
import unnamed.DispatcherProvider
import unnamed.FeatureFlags
import unnamed.ModuleProvider
import unnamed.SettingsManager
import unnamed.SweepGradientHelper
import unnamed.ThemeManager

class MyApplication : BaseApplication(), AppConfigProvider {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        ContextHelper.install(this)
    }

    override fun appModules() = mutableListOf<AppModule>().apply {
        add(ModuleProvider.getInstance().createModule())
    }

    override fun activityClasses(): MutableList<Class<out Activity>> {
        // Copies the base list so that adding the marquee activity leaves the base class's list
        // untouched.
        return super.activityClasses().toMutableList().apply {
            add(MarqueeOnePixelActivity::class.java)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before buildDatabase, which reads the debug flag from FeatureFlags.
        FeatureFlags.getInstance().init(this)
        // Calls buildDatabase directly, not ensureDatabase, so a build happens on every process
        // start.
        EqualizerDatabase.buildDatabase()
        SettingsManager.getInstance().setEnabled(false)
        SweepGradientHelper.init(this)
        // Both calls run in sequence in one coroutine, so the theme is applied only after the
        // equalizers have loaded.
        CoroutineScope(DispatcherProvider.background()).launch {
            ThemeManager.loadEqualizers(this@MyApplication)
            ThemeManager.applyTheme(this@MyApplication)
        }
    }

    override fun categoryId(): Int {
        return 4
    }

    override fun isFeatureEnabled(): Boolean {
        return false
    }

    override fun typeId(): Int {
        return 0
    }

    override fun appTag(): String {
        return "EQ5"
    }
}
