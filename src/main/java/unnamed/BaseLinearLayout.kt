/*
 * A LinearLayoutCompat that keeps the two-argument constructor used when a layout is inflated.
 */
package unnamed

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat

open class BaseLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs)
