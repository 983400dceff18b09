package unnamed

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/**
 * The attribute sets that the custom views read with obtainStyledAttributes (the role of
 * R.styleable), built from the attrs in res/values/attrs.xml. Each array is in ascending id order.
 */
object Styleable {
    /** Index 0: the dial's core image; index 1: its pointer image. */
    @JvmField
    val ArcProgressView: IntArray = intArrayOf(R.attr.arcCoreImage, R.attr.arcPointerImage)

    @JvmField
    val EqHorizontalLinearLayoutCompat: IntArray = intArrayOf(R.attr.halfNumber)

    const val EqHorizontalLinearLayoutCompat_halfNumber = 0
}
