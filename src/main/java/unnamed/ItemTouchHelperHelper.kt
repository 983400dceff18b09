package unnamed

import androidx.recyclerview.widget.ItemTouchHelper

/**
 * The preset list's ItemTouchHelper, whose long-press drag and swipe can be switched off.
 */
class ItemTouchHelperHelper private constructor(private val callback: ItemTouchCallback) :
    ItemTouchHelper(callback) {

    constructor(listener: ItemTouchCallback.Listener) : this(ItemTouchCallback(listener))

    fun setDragEnabled(enabled: Boolean) {
        callback.dragEnabled = enabled
    }

    fun setSwipeEnabled(enabled: Boolean) {
        callback.swipeEnabled = enabled
    }
}
