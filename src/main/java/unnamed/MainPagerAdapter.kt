package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The main screen's four tabs: equalizer, bass boost, virtualizer and volume boost.
 */
class MainPagerAdapter(private val activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private val pages = arrayOfNulls<Fragment>(4)

    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment {
        val fragment = when (position) {
            0 -> EqualizerFragment()
            1 -> BassBoosterFragment()
            2 -> VirtualizerFragment()
            else -> VolumeBoostFragment()
        }
        pages[position] = fragment
        return fragment
    }

    /** The page made here, or the one the fragment manager restored (tagged "f" + position). */
    private fun page(position: Int): Fragment? =
        pages[position] ?: activity.supportFragmentManager.findFragmentByTag("f$position")

    fun equalizerFragment(): EqualizerFragment? = page(0) as EqualizerFragment?

    fun bassFragment(): BassBoosterFragment? = page(1) as BassBoosterFragment?

    fun virtualizerFragment(): VirtualizerFragment? = page(2) as VirtualizerFragment?

    fun volumeFragment(): VolumeBoostFragment? = page(3) as VolumeBoostFragment?
}
