/*
 * Holds the app's appearance and equalizer state in one shared object. The theme property builds a
 * Theme for the current themeIndex, filling it with colors and resources for one of twelve
 * indexes, and caches it until the index changes. applyTheme reads the saved index from
 * AppSettings, refreshes the cache through that getter and starts loading the theme's background
 * image. loadEqualizers separately refills the shared preset list and keeps the saved selection
 * within it. Only applyTheme and loadEqualizers are synchronized on this object.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

object ThemeManager {
    /**
     * Holds the index that currentTheme was built for. It starts at -1, which no branch uses, so
     * the first read of theme rebuilds even while themeIndex is still 0.
     */
    @JvmField
    var lastThemeIndex = -1
    /**
     * Cached result of the theme getter. Setting it to null makes the next read rebuild it for the
     * current themeIndex.
     */
    @JvmField
    var currentTheme: Theme? = null
    /**
     * Selected theme, handled as 0 through 11 by the getter's when. Any change is picked up on the
     * next theme read because the new value then differs from lastThemeIndex.
     */
    @JvmField
    var themeIndex = 0

    /**
     * Builds and fills a new Theme only when the cache is stale, so repeated reads with the same
     * index return the same instance. An index outside 0..11 matches no branch, so a Theme with
     * none of these setters applied is cached. For example, themeIndex 12 sets lastThemeIndex to
     * 12 and returns that bare Theme until the index changes.
     */
    val theme: Theme
        get() {
            // 仅在主题索引变化或尚未创建时重新构建主题
            if (this.themeIndex != lastThemeIndex || currentTheme == null) {
                // The index is recorded before the branch runs, so if a setter below throws, the
                // partly filled Theme is still treated as built for this index.
                lastThemeIndex = this.themeIndex
                currentTheme = Theme()
                // Every branch sets the same eleven values: the seekbar color resource, the
                // primary color as a hex string without '#' and as a parsed int, three background
                // mipmaps, the dot and open icons, the accent color and the two EQ drawables. When
                // editing a branch, keep setPrimaryHex and setPrimaryColor on the same six digits.
                when (themeIndex) {
                    0 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_00)
                        currentTheme!!.setPrimaryHex("313131")
                        // Color.parseColor turns a six-digit '#RRGGBB' string into an opaque ARGB
                        // int, so '#313131' becomes 0xFF313131. A malformed string throws
                        // IllegalArgumentException.
                        currentTheme!!.setPrimaryColor(Color.parseColor("#313131"))
                        currentTheme!!.setBg2Res(R.mipmap.home1_bg2_gray)
                        currentTheme!!.setBgRes(R.mipmap.home1_bg_gray)
                        currentTheme!!.setBg3Res(R.mipmap.home1_bg3_gray)
                        currentTheme!!.setIconDotRes(R.mipmap.home1_icon_dot_gray)
                        currentTheme!!.setIconOpenRes(R.mipmap.home1_icon_open_gray)
                        // The accent color is assigned as a property and kept only in parsed form.
                        // No hex string is stored for it, unlike the primary color.
                        currentTheme!!.accentColor = Color.parseColor("#68d6ff")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_gray)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_gray)
                    }

                    1 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_01)
                        currentTheme!!.setPrimaryHex("c73e3f")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#c73e3f"))
                        currentTheme!!.setBg2Res(R.mipmap.home2_bg2_red)
                        currentTheme!!.setBgRes(R.mipmap.home2_bg_red)
                        currentTheme!!.setBg3Res(R.mipmap.home2_bg3_red)
                        currentTheme!!.setIconDotRes(R.mipmap.home2_icon_dot_red)
                        currentTheme!!.setIconOpenRes(R.mipmap.home2_icon_open_red)
                        // Branches 1, 2 and 6 share the accent '#ffffff', which parses to
                        // 0xFFFFFFFF. Every other branch uses its own accent value.
                        currentTheme!!.accentColor = Color.parseColor("#ffffff")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_red)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_red)
                    }

                    2 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_02)
                        currentTheme!!.setPrimaryHex("36b8d8")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#36b8d8"))
                        currentTheme!!.setBg2Res(R.mipmap.home3_bg2_sky_blue)
                        currentTheme!!.setBgRes(R.mipmap.home3_bg_sky_blue)
                        currentTheme!!.setBg3Res(R.mipmap.home3_bg3_sky_blue)
                        currentTheme!!.setIconDotRes(R.mipmap.home3_icon_dot_sky_blue)
                        currentTheme!!.setIconOpenRes(R.mipmap.home3_icon_open_sky_blue)
                        currentTheme!!.accentColor = Color.parseColor("#ffffff")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_sky_blue)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on__sky_blue)
                    }

                    3 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_03)
                        currentTheme!!.setPrimaryHex("026da8")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#026da8"))
                        currentTheme!!.setBg2Res(R.mipmap.home4_bg2_blue)
                        currentTheme!!.setBgRes(R.mipmap.home4_bg_blue)
                        currentTheme!!.setBg3Res(R.mipmap.home4_bg3_blue)
                        currentTheme!!.setIconDotRes(R.mipmap.home4_icon_dot_blue)
                        currentTheme!!.setIconOpenRes(R.mipmap.home4_icon_open_blue)
                        currentTheme!!.accentColor = Color.parseColor("#4ebefc")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_blue)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_blue)
                    }

                    4 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_04)
                        currentTheme!!.setPrimaryHex("3f51b5")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#3f51b5"))
                        currentTheme!!.setBg2Res(R.mipmap.home5_bg2_dark_blue)
                        currentTheme!!.setBgRes(R.mipmap.home5_bg_dark_blue)
                        currentTheme!!.setBg3Res(R.mipmap.home5_bg3_dark_blue)
                        currentTheme!!.setIconDotRes(R.mipmap.home5_icon_dot_dark_blue)
                        currentTheme!!.setIconOpenRes(R.mipmap.home5_icon_open_dark_blue)
                        currentTheme!!.accentColor = Color.parseColor("#ff80ab")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_dark_blue)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_dark_blue)
                    }

                    5 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_05)
                        currentTheme!!.setPrimaryHex("896ad1")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#896ad1"))
                        currentTheme!!.setBg2Res(R.mipmap.home6_bg2_purple)
                        currentTheme!!.setBgRes(R.mipmap.home6_bg_purple)
                        currentTheme!!.setBg3Res(R.mipmap.home6_bg3_purple)
                        currentTheme!!.setIconDotRes(R.mipmap.home6_icon_dot_purple)
                        currentTheme!!.setIconOpenRes(R.mipmap.home6_icon_open_purple)
                        currentTheme!!.accentColor = Color.parseColor("#e5c565")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_purple)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_purple)
                    }

                    6 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_06)
                        currentTheme!!.setPrimaryHex("ba468a")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#ba468a"))
                        currentTheme!!.setBg2Res(R.mipmap.home7_bg2_powder)
                        currentTheme!!.setBgRes(R.mipmap.home7_bg_powder)
                        currentTheme!!.setBg3Res(R.mipmap.home7_bg3_powder)
                        currentTheme!!.setIconDotRes(R.mipmap.home7_icon_dot_powder)
                        currentTheme!!.setIconOpenRes(R.mipmap.home7_icon_open_powder)
                        currentTheme!!.accentColor = Color.parseColor("#ffffff")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_on_powder)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_on_powder)
                    }

                    7 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_07)
                        currentTheme!!.setPrimaryHex("efb0b0")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#efb0b0"))
                        currentTheme!!.setBg2Res(R.mipmap.home8_bg2_light_pink)
                        currentTheme!!.setBgRes(R.mipmap.home8_bg_light_pink)
                        currentTheme!!.setBg3Res(R.mipmap.home8_bg3_light_pink)
                        currentTheme!!.setIconDotRes(R.mipmap.home8_icon_dot_light_pink)
                        currentTheme!!.setIconOpenRes(R.mipmap.home8_icon_open_light_pink)
                        currentTheme!!.accentColor = Color.parseColor("#b31430")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_onlight_pink)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_onlight_pink)
                    }

                    8 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_08)
                        currentTheme!!.setPrimaryHex("4a9a9a")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#4a9a9a"))
                        currentTheme!!.setBg2Res(R.mipmap.home9_bg2_cyan)
                        currentTheme!!.setBgRes(R.mipmap.home9_bg_cyan)
                        currentTheme!!.setBg3Res(R.mipmap.home9_bg3_cyan)
                        currentTheme!!.setIconDotRes(R.mipmap.home9_icon_dot_cyan)
                        currentTheme!!.setIconOpenRes(R.mipmap.home9_icon_opne_cyan)
                        currentTheme!!.accentColor = Color.parseColor("#d9de45")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_cyan)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_cyan)
                    }

                    9 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_09)
                        currentTheme!!.setPrimaryHex("6a9a62")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#6a9a62"))
                        currentTheme!!.setBg2Res(R.mipmap.home10_bg2_mint_green)
                        currentTheme!!.setBgRes(R.mipmap.home10_bg_mint_green)
                        currentTheme!!.setBg3Res(R.mipmap.home10_bg3_mint_green)
                        currentTheme!!.setIconDotRes(R.mipmap.home10_icon_dot_mint_green)
                        currentTheme!!.setIconOpenRes(R.mipmap.home10_icon_open_mint_green)
                        currentTheme!!.accentColor = Color.parseColor("#f2dc6e")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_mintgreen)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_mintgreen)
                    }

                    10 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_10)
                        currentTheme!!.setPrimaryHex("795229")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#795229"))
                        currentTheme!!.setBg2Res(R.mipmap.home11_bg2_light_brown)
                        currentTheme!!.setBgRes(R.mipmap.home11_bg_light_brown)
                        currentTheme!!.setBg3Res(R.mipmap.home11_bg3_light_brown)
                        currentTheme!!.setIconDotRes(R.mipmap.home11_icon_dot_light_brown)
                        currentTheme!!.setIconOpenRes(R.mipmap.home11_icon_open_light_brown)
                        currentTheme!!.accentColor = Color.parseColor("#f2a74a")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_light_brown)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_light_brown)
                    }

                    // Index 11 is the highest one handled. A new theme needs its own branch here,
                    // because any larger themeIndex falls through to the bare Theme.
                    11 -> {
                        currentTheme!!.setSeekbarColorRes(R.color.marquee_seekbar_color_11)
                        currentTheme!!.setPrimaryHex("1f1f1f")
                        currentTheme!!.setPrimaryColor(Color.parseColor("#1f1f1f"))
                        currentTheme!!.setBg2Res(R.mipmap.home12_bg2_dark_gray)
                        currentTheme!!.setBgRes(R.mipmap.home12_bg_dark_gray)
                        currentTheme!!.setBg3Res(R.mipmap.home12_bg3_dark_gray)
                        currentTheme!!.setIconDotRes(R.mipmap.home12_icon_dot_dark_gray)
                        currentTheme!!.setIconOpenRes(R.mipmap.home12_icon_open_dark_gray)
                        currentTheme!!.accentColor = Color.parseColor("#53f5b6")
                        currentTheme!!.setEqBgOnRes(R.drawable.eq_bg_dark_gray)
                        currentTheme!!.setEqBtOnRes(R.drawable.eq_bt_dark_gray)
                    }
                }
            }
            // After the block above, currentTheme has just been set or was already non-null. The
            // fallback returns a fresh Theme that is not cached, in case another caller cleared it
            // in between.
            return currentTheme ?: Theme()
        }

    /**
     * Reads the saved theme index, rebuilds the cached theme through the getter if the index
     * changed, then starts loading the theme's main background through ImageLoader.
     */
    @Synchronized
    fun applyTheme(context: Context) {
        // themeIndex must be assigned before theme is read on the next line. Otherwise the getter
        // compares the old index and returns the stale cache.
        themeIndex = AppSettings.instance.get(context).getThemeIndex()
        val theme = theme
        if (theme != null) {
            // The background request and the R.drawable.off placeholder request pass the same 0,
            // 0.8f, 0.8f arguments, and crossFade is called with false.
            ImageLoader.instance.load(
                ImageLoader.request(
                    context,
                    theme.getBgRes(),
                    0,
                    0.8f,
                    0.8f
                )
            ).placeholder(
                ImageLoader.request(
                    context,
                    R.drawable.off,
                    0,
                    0.8f,
                    0.8f
                )
            ).crossFade(false).into()
        }
    }



    /**
     * Shared preset list that loadEqualizers clears and refills in place. Anyone holding this
     * reference sees the new presets after a reload.
     */
    @JvmField
    val equalizers: MutableList<EqPreset> = ArrayList()

    /**
     * Position of the selected preset. loadEqualizers checks it only against the upper end of
     * equalizers.size.
     */
    @JvmField
    var equalizerIndex: Int = 0


    /**
     * A null context leaves both the list and the index unchanged. Otherwise the saved index is
     * read first, the presets are replaced, and only then is the index checked, so it is compared
     * against the new list's size.
     */
    @Synchronized
    fun loadEqualizers(context: Context?) {
        if (context != null) {
            equalizerIndex = DisplayUtils.readEqualizerIndex(context)
            val equalizerMigration: PresetMigration = LegacyPresetMigration(context)
            // Calling clear and then addAll keeps the same list instance, so the @JvmField
            // reference stays valid across reloads.
            equalizers.clear()
            // With five loaded presets, a saved index of 7 resets to 0 while 4 stays 4. With no
            // presets, any index of 0 or more becomes 0, and a negative saved index is kept.
            equalizers.addAll(equalizerMigration.loadPresets())
            // 索引超出预设数量时回到第一个预设
            equalizerIndex = if ((equalizerIndex >= equalizers.size)) 0 else equalizerIndex
        }
    }
}
