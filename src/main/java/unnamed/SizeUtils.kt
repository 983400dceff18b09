/*
 * Examples: 300 by 200 gives 200, and 0 by 200 gives 200. When the width is 0 or less, the height
 * is returned as it is, even if it is also 0 or less.
 */
package unnamed

object SizeUtils {
    /**
     * One side for a square view from the width and height it may take: the smaller one, or the
     * other one when a side is 0 (unspecified).
     */
    fun pickSize(width: Int, height: Int): Int {
        if (width <= 0) return height
        if (height <= 0) return width
        return minOf(width, height)
    }
}
