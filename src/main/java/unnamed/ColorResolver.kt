/*
 * Thin wrappers over ContextCompat; the three colour methods perform the same lookup.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Resource colours and drawables resolved against a context's theme. */
object ColorResolver {
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? = ContextCompat.getDrawable(context, resId)

    /**
     * A null context throws NullPointerException here.
     */
    @JvmStatic
    fun getColor(context: Context?, colorRes: Int): Int = ContextCompat.getColor(context!!, colorRes)

    @JvmStatic
    fun resolveColor(context: Context?, colorRes: Int): Int = getColor(context, colorRes)

    @JvmStatic
    fun resolve(context: Context?, colorRes: Int): Int = getColor(context, colorRes)
}
