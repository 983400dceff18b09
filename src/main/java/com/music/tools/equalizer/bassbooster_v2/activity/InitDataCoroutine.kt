/*
 * Prepares MainActivity's main screen. It shows the player controls if playback is active, removes
 * any leftover custom EQ fragment and installs a fresh MenuFragment. It then starts promotion and
 * ad loading and sets the drawer indicator. An IllegalStateException from a fragment commit is
 * caught, so setup continues.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.fenvaro.promotion.ads.helper.AdsHelper
import net.fenvaro.android.xmlparser.application.AbstractApplication
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppLog
import unnamed.CustomEqFragment
import unnamed.MenuFragment
import unnamed.PromotionUtils

fun MainActivity.initDataCoroutine() {

        resetSweepGradientView()
        // When not playing, the open and player-control layouts keep whatever visibility they
        // already had.
        if (playing) {
            updatePlayButton(playing = true)
            openLayout?.visibility = View.GONE
            playerControlLayout?.visibility = View.VISIBLE
        }
        // Drop a leftover custom EQ page before showing the menu
        supportFragmentManager.findFragmentByTag(CustomEqFragment.TAG)?.let {
            supportFragmentManager.beginTransaction().apply {
                // The flag is cleared before the commit, so it stays false even if the commit
                // throws.
                MainActivity.eqPageVisible = false
                remove(it)
            }.apply {
                try {
                    commit()
                    // The drawer is unlocked only when the removal commit succeeds.
                    drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    AppLog.logException(e)
                }
            }
        }
        val fragment = MenuFragment.newInstance()

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.menuFragment, fragment)
            try {
                commit()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            // menuFragment is assigned even when the commit failed.
            menuFragment = fragment
        }

        PromotionUtils.loadAppList(this, "/MediaAppList.xml")
        PromotionUtils.registerListener(this, this)
        PromotionUtils.loadAd(this, MainActivityAdCallback(this))
        // The AdsHelper call runs only for users without ad-free status and only when e0 returns
        // false.
        if (!PromotionUtils.isAdFree(this)) {
            if (!AdsHelper.a(application).e0()) {
                AdsHelper.a(application).L(this)
            }
        }
        // The indicator is enabled only when promotion is neither disabled nor hidden, and is left
        // untouched without an application instance.
        if (AbstractApplication.getApplication() != null) {
            drawerToggle?.setIndicatorEnabled(!(PromotionUtils.isPromotionDisabled() || PromotionUtils.isPromotionHidden(this)))
        }

}
