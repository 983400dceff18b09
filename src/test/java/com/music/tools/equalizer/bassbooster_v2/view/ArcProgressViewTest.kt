/*
 * Robolectric tests that turn touch angles and step calls into values on ArcProgressView and
 * EQArcProgressView. The touch helper places each event on a circle at 80% of the view's
 * half-width around its centre and hands it straight to onTouchEvent. Screen y grows downward, so
 * angles run clockwise and 270 degrees points straight up. Every view is measured with unspecified
 * specs before use, so its width comes from the view itself.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ArcProgressViewTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** A touch at [degrees] (screen angle, clockwise from +x) on a circle around the view's centre. */
    private fun touch(view: View, action: Int, degrees: Double) {
        // The centre uses half the measured width for both x and y, which assumes a square view.
        // For a width of 200: c = 100 and r = 80, so 270 degrees lands at (100, 20) and 30 degrees
        // at about (169.3, 140).
        val c = view.measuredWidth / 2f
        val r = c * 0.8
        val rad = Math.toRadians(degrees)
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, action, (c + r * cos(rad)).toFloat(), (c + r * sin(rad)).toFloat(), 0)
        // Calling onTouchEvent directly bypasses dispatch and any touch listener. The event is
        // recycled once handled.
        view.onTouchEvent(e)
        e.recycle()
    }

    private fun arc() = ArcProgressView(context, null).apply { measure(0, 0) }

    @Test
    fun arcAngleGivesPercent() {
        val view = arc()
        // Each onPercentChanged call is recorded as a (percent, flag) pair, so the test can check
        // exactly one report for a down-up pair.
        val reported = mutableListOf<Pair<Int, Boolean>>()
        view.setOnPercentChangeListener(object : ArcProgressView.OnPercentChangeListener {
            override fun onDragProgress() {}
            override fun onPercentChanged(i: Int, z: Boolean) { reported += i to z }
            override fun onTouchRelease() {}
        })
        // Straight up is 270 degrees: 132.5 of the 265-degree sweep, so 50%.
        touch(view, MotionEvent.ACTION_DOWN, 270.0)
        touch(view, MotionEvent.ACTION_UP, 270.0)
        assertEquals(50, view.percent)
        assertEquals(listOf(50 to true), reported)
        // At the default maximum, 50% corresponds to a progress of 500.
        assertEquals(500, view.progress)
        // 30 degrees continues the arc past 360: 390 - 137.5 = 252.5, so 95%.
        touch(view, MotionEvent.ACTION_DOWN, 30.0)
        touch(view, MotionEvent.ACTION_UP, 30.0)
        assertEquals(95, view.percent)
        // The gap at the bottom (42.5..137.5 degrees) is refused.
        val before = view.percent
        touch(view, MotionEvent.ACTION_DOWN, 90.0)
        assertEquals(before, view.percent)
    }

    @Test
    fun arcIncrementAndDecrementStopAtTheLimits() {
        val view = arc()
        view.setMaxValue(1000)
        // With false, the value is applied immediately, so the percent can be read on the next
        // line: 990 of 1000 is 99%.
        view.startProgressAnimation(990, false)
        assertEquals(99, view.percent)
        view.incrementPercent()
        assertEquals(100, view.percent)
        assertEquals(1000, view.progress)
        // A second increment at 100% changes neither percent nor progress. Likewise, a second
        // decrement at 0% keeps both at 0.
        view.incrementPercent()
        assertEquals(100, view.percent)
        assertEquals(1000, view.progress)

        view.startProgressAnimation(10, false)
        assertEquals(1, view.percent)
        view.decrementPercent()
        assertEquals(0, view.percent)
        view.decrementPercent()
        assertEquals(0, view.percent)
        assertEquals(0, view.progress)
        // A stored 530 (53% from the + button) comes back as 53%.
        view.startProgressAnimation(530, false)
        assertEquals(53, view.percent)
    }

    @Test
    fun eqArcSnapsToEighteenDegreeSteps() {
        val view = EQArcProgressView(context, null).apply { measure(0, 0) }
        val steps = mutableListOf<Int>()
        view.setOnPercentChangeListener(object : EQArcProgressView.OnPercentChangeListener {
            // Only the step is recorded. Steps reach the listener through drawing, so the test
            // draws to an off-screen bitmap before reading the last one.
            override fun onStepChanged(step: Int, pressed: Boolean) { steps += step }
            override fun onAngleChanged() {}
        })
        // Starts at step 0, so each touch below is measured from a known value. A step is 18
        // degrees of sweep.
        view.setNotAnimValue(0)
        val canvas = Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        // Sweep 0 is at 135 degrees. 99 degrees of sweep rounds down to 90 (step 5)...
        touch(view, MotionEvent.ACTION_DOWN, 135.0 + 99)
        touch(view, MotionEvent.ACTION_UP, 135.0 + 99)
        assertEquals(5, view.value)
        view.draw(canvas)
        assertEquals(5, steps.last())
        // ...and 100 rounds up to 108 (step 6).
        touch(view, MotionEvent.ACTION_DOWN, 135.0 + 100)
        touch(view, MotionEvent.ACTION_UP, 135.0 + 100)
        assertEquals(6, view.value)
        view.draw(canvas)
        assertEquals(6, steps.last())
        // Past the end of the sweep (45 + 360 - 135 = 270) the top step is 15.
        touch(view, MotionEvent.ACTION_DOWN, 44.0)
        touch(view, MotionEvent.ACTION_UP, 44.0)
        assertEquals(15, view.value)
    }
}
