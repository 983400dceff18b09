/*
 * A Robolectric test that lays out a horizontal scroll view holding ten clickable band views. It
 * then drives a sideways drag by hand through dispatchTouchEvent and checks that the bands scroll.
 */
package com.fenvaro.eqlibrary.view

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EqHorizontalScrollViewTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** The custom EQ's band row: ten bands a fifth of the width each, so twice the view's width. */
    @Test
    fun aSidewaysDragThatStartsOnAChildTakingTheTouchScrollsTheBands() {
        val scroll = EqHorizontalScrollView(context, null)
        val bands = EqHorizontalLinearLayoutCompat(context, null)
        // The children are clickable, so they would take the down event themselves. The scroll
        // view must still take over the gesture once it turns into a drag.
        repeat(10) { bands.addView(View(context).apply { isClickable = true }) }
        scroll.addView(bands)
        FrameLayout(context).addView(scroll)
        // The view is measured at exactly 300 by 100. Ten bands at a fifth of the width each make
        // the content 600 wide, which leaves up to 300 to scroll.
        scroll.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        scroll.layout(0, 0, 300, 100)

        val t = SystemClock.uptimeMillis()
        // The drag goes down at x 250, then moves four times, 30 pixels to the left each, 120
        // pixels in all. An up at 130 ends it.
        val moves = listOf(MotionEvent.ACTION_DOWN to 250f) + listOf(220f, 190f, 160f, 130f).map { MotionEvent.ACTION_MOVE to it }
        for ((action, x) in moves + (MotionEvent.ACTION_UP to 130f)) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0))
        }
        // A leftward drag moves the content left, so a drag that scrolled leaves scrollX above 0.
        assertTrue("scrollX ${scroll.scrollX}", scroll.scrollX > 0)
    }
}
