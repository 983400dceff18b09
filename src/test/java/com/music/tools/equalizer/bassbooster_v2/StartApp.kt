/*
 * Runs the app the way a launcher starts it under Robolectric and reports what came up. The
 * service is created first and its real binder is registered, so MainActivity's bindService
 * receives that binder. The activity is then set up, the main looper is drained, and the start
 * intent the activity sent is delivered to the service. Finally the test prints the visible texts,
 * the effect flags read through the AIDL interface and the foreground notification, and draws the
 * window into a PNG file.
 */
package com.music.tools.equalizer.bassbooster_v2

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.AudioEffectService
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (`mvn -q test -Dtest=StartApp`, left out of plain `mvn test`): Robolectric
 * creates MyApplication and launches MainActivity, which binds and starts MusicEffectService.
 * Prints what the main screen and the notification show and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicEffectService::class.java)
        // Robolectric does not create a service on its own for a bind, so the test builds this one
        // and create runs its onCreate.
        val serviceController = Robolectric.buildService(MusicEffectService::class.java).create()
        val binder = serviceController.get().onBind(Intent(app, MusicEffectService::class.java))
        // This mapping makes the activity's bindService hand over the binder of this service
        // instance, the same binder the test queries below.
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling the main looper runs the work that was posted, including the connection callback
        // that the bind scheduled.
        shadowOf(Looper.getMainLooper()).idle()
        // Under Robolectric, startService only records the intent. This replays it into the same
        // service's onStartCommand with start id 1, and skips the step if nothing was started.
        shadowOf(app).nextStartedService?.let { serviceController.withIntent(it).startCommand(0, 1) }
        shadowOf(Looper.getMainLooper()).idle()

        println("== Application: ${app.javaClass.name}")
        println("== Main screen (${activity.javaClass.simpleName})")
        printTexts(activity.window.decorView, "  ")
        // Over a binder from the same process, asInterface returns the service's own
        // implementation, so these reads call straight into it.
        val effects = AudioEffectService.Stub.asInterface(binder)
        println("== Effects: total=${effects.isEffectActive} eq=${effects.isEqualizerEnabled} " +
            "bass=${effects.isBassBoostEnabled} virtualizer=${effects.isVirtualizerEnabled} " +
            "volumeBoost=${effects.isLoudnessEnabled} preset=${effects.currentPresetName}")

        val shadowService = shadowOf(serviceController.get())
        val notification = shadowService.lastForegroundNotification
        // The service counts as foreground only if it posted a foreground notification and has not
        // stopped being foreground since.
        println("== Service foreground: ${!shadowService.isForegroundStopped && notification != null}, " +
            "notification id ${shadowService.lastForegroundNotificationId}")
        // The notification's RemoteViews are inflated into a throwaway parent so their texts can
        // be printed the same way as the screen's.
        notification?.contentView?.let { printTexts(it.apply(app, FrameLayout(app)), "  ") }

        val decor = activity.window.decorView
        // A window that is not yet laid out has size 0, which createBitmap refuses with
        // IllegalArgumentException. The floor of 1 keeps the size valid.
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The relative path resolves against the process working directory, and FileOutputStream
        // throws if the target directory does not exist there.
        val file = File("target/main-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screen picture: ${file.absolutePath}")
    }

    private fun printTexts(view: View, indent: String) {
        // A view that is not visible skips its whole subtree, so texts inside hidden or gone
        // containers are not printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(indent + view.text)
        // The indent is passed down unchanged, so the texts print as a flat list, not as a tree.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}
