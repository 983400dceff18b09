/*
 * Lets its parent take touch gestures only when the view is scrolled fully to either edge. It
 * claims a gesture itself once a move is clearly more horizontal than vertical. The edge checks
 * compare scrollX with the last child's right edge. onMeasure measures the single child again
 * against the space inside the padding and keeps the parent's measure modes.
 */
package com.fenvaro.eqlibrary.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class EqHorizontalScrollView(context: Context?, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs) {


    private var lastX = 0
    private var lastY = 0

    /**
     * 是否滚动到了最左边
     *
     * @return true 最左边, 否则不是
     */
    val isAtStart: Boolean
        get() = scrollX == 0

    /**
     * 是否滚动到了最右边
     *
     * @return true 最右边, 否则不是
     */
    val isAtEnd: Boolean
        get() {
            val contentView = getChildAt(childCount - 1)
            // Equality means the child's right edge lines up with the view's right edge, and
            // padding is not counted in this check.
            return contentView.right == scrollX + width
        }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Re-checked before every event from the current scroll position, so the parent may
        // intercept only when the view is at an edge.
        val disallowIntercept: Boolean = !isAtEnd && !isAtStart
        parent.requestDisallowInterceptTouchEvent(disallowIntercept)
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        var intercepted = false
        val x = ev.x.toInt()
        val y = ev.y.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // The base view records the pointer and start position here, which its
                // onTouchEvent needs to scroll once a later move is intercepted.
                super.onInterceptTouchEvent(ev)
                intercepted = false
            }
            MotionEvent.ACTION_MOVE -> {
                // The deltas are measured from the previous event, not from the down event. For
                // example, dx 15 and dy 3 give 12, which is over 10, so the gesture is taken.
                intercepted = Math.abs(x - lastX) - Math.abs(y - lastY) > 10
            }
            MotionEvent.ACTION_UP -> {
                intercepted = false
            }
        }
        // These are updated for every action, including actions not matched above, which return
        // false.
        lastX = x
        lastY = y
        return intercepted
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val childView = getChildAt(0)
        if (childView.visibility != GONE) {
            // The spec sizes become the area inside the padding, keeping the parent's modes. This
            // replaces the child's measurement from super.onMeasure.
            val wSize = widthSize - paddingStart - paddingEnd
            val hSize = heightSize - paddingTop - paddingBottom
            // Any dimension whose padding is larger than its size falls back to the original spec.
            if (wSize >= 0 && hSize >= 0) {
                val widthSpec = MeasureSpec.makeMeasureSpec(wSize, widthMode)
                val heightSpec = MeasureSpec.makeMeasureSpec(hSize, heightMode)
                childView.measure(widthSpec, heightSpec)
            } else if (wSize >= 0) {
                val widthSpec = MeasureSpec.makeMeasureSpec(wSize, widthMode)
                childView.measure(widthSpec, heightMeasureSpec)
            } else if (hSize >= 0) {
                val heightSpec = MeasureSpec.makeMeasureSpec(hSize, heightMode)
                childView.measure(widthMeasureSpec, heightSpec)
            } else {
                childView.measure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }
}
