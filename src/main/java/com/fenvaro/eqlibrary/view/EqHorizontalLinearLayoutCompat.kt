/*
 * Sizes its visible children into equal slots along its orientation, and takes the slot size from
 * the parent's measure spec. A number of slots equal to halfNumber spans twice the parent's size,
 * and onMeasure stores the value it actually used in usedHalfNumber. The container is set to
 * exactly count slots, so it can grow larger than its parent.
 */
package com.fenvaro.eqlibrary.view

import android.content.Context
import android.util.AttributeSet

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.BaseLinearLayout

class EqHorizontalLinearLayoutCompat(context: Context, attrs: AttributeSet?) :
    BaseLinearLayout(context, attrs) {


    /**
     * Read from the halfNumber XML attribute in init, and 10 when the attribute is absent.
     */
    private var halfNumberValue: Int = 10

    var halfNumber: Int
        get() = halfNumberValue
        set(value) {
            halfNumberValue = value
            // Slot sizes depend on this value, so measurement must run again.
            requestLayout()
        }

    /**
     * Set on every measure pass and holds the value from the latest one.
     */
    var usedHalfNumber = 10

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.EqHorizontalLinearLayoutCompat)
        halfNumberValue =
            typedArray.getInt(
                R.styleable.EqHorizontalLinearLayoutCompat_halfNumber,
                10
            )
        typedArray.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fewer than five children throws in either orientation.
        if (childCount < 5) {
            throw  IllegalArgumentException(
                EqHorizontalLinearLayoutCompat::class.java.name
                        + ": Child views must be more than five !"
            )
        }
        // orientation 0: horizontal
        if (orientation == HORIZONTAL) {
            val parentWidthSize = MeasureSpec.getSize(widthMeasureSpec)
            var count = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) {
                    // Counting stops at the first GONE child, so visible children after it are
                    // neither counted nor re-measured.
                    break
                }
                count++
            }
            // Exactly five counted children force 10 and ignore halfNumber. A halfNumber of 0 with
            // any other count throws ArithmeticException in the division below.
            usedHalfNumber = if (count != 5) {
                halfNumber
            } else {
                10
            }
            // With a 1080 px parent and a value of 10, each slot is 216 px. Five children fill the
            // parent exactly, while seven need 1512 px.
            val itemSize = 2 * parentWidthSize / usedHalfNumber
            // This pass runs first with the exact total. The loop below then re-measures each
            // child at one slot wide, which overrides the sizes from this pass.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(
                    count * itemSize,
                    MeasureSpec.EXACTLY
                ), heightMeasureSpec
            )
            val lpWidth = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY)
            for (i in 0 until this.childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) {
                    break
                }
                child.measure(lpWidth, heightMeasureSpec)
            }
        } else {
            val parentHeightSize = MeasureSpec.getSize(heightMeasureSpec)
            var count = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) {
                    break
                }
                count++
            }
            usedHalfNumber = if (count != 5) {
                halfNumber
            } else {
                10
            }
            val itemSize = 2 * parentHeightSize / usedHalfNumber
            super.onMeasure(
                widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    count * itemSize,
                    MeasureSpec.EXACTLY
                )
            )
            val lpHeight = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE) {
                    break
                }
                child.measure(widthMeasureSpec, lpHeight)
            }
        }
    }
}
