package unnamed

import android.content.Context

/**
 * What the tab fragments ask of the activity that hosts them (MainActivity). Each tab keeps its
 * host from onAttach and reads its own effect's state through it.
 */
interface FragmentHost {
    fun isBassEnabled(): Boolean

    fun isVirtualizerEnabled(): Boolean

    fun isLoudnessEnabled(context: Context?): Boolean

    fun setLoudnessEnable(enabled: Boolean)

    fun setLoudnessGain(value: Int)

    fun onSwitchChanged(context: Context?, selected: Boolean)
}
