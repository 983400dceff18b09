/*
 * Holds one theme's colours and drawable resource ids in plain fields, each written through its
 * setter. The getters are aliases grouped under comments, and each returns exactly one field. A
 * change to what a field holds therefore reaches every alias of it at once. Nothing is checked, so
 * a field whose setter was never called reads as 0, which is never a valid resource id.
 */
package unnamed;

/**
 * One colour theme, filled by ThemeManager. The readers use several names for the same field:
 * each getter below is another name of one of the fields set by ThemeManager.
 */
public class Theme {
    /**
     * This field backs seven getters, including getColor, visualizerColor and getAccentColorRes,
     * so all of them return this one resource id.
     */
    private int seekbarColorRes;
    private String primaryHex;
    private int primaryColor;
    private int bgRes;
    private int bg2Res;
    private int bg3Res;
    private int iconDotRes;
    private int iconOpenRes;
    /**
     * This field backs getAccentColor, getTintColor and getIndicatorColor only. It is separate
     * from seekbarColorRes, which is what getAccentColorRes returns.
     */
    private int accentColor;
    private int eqBgOnRes;
    private int eqBtOnRes;

    /**
     * Each setter overwrites its field without any check, and calling one again replaces the
     * earlier value.
     */
    public void setSeekbarColorRes(int seekbarColorRes) {
        this.seekbarColorRes = seekbarColorRes;
    }

    public void setPrimaryHex(String primaryHex) {
        this.primaryHex = primaryHex;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setBgRes(int bgRes) {
        this.bgRes = bgRes;
    }

    public void setBg2Res(int bg2Res) {
        this.bg2Res = bg2Res;
    }

    public void setBg3Res(int bg3Res) {
        this.bg3Res = bg3Res;
    }

    public void setIconDotRes(int iconDotRes) {
        this.iconDotRes = iconDotRes;
    }

    public void setIconOpenRes(int iconOpenRes) {
        this.iconOpenRes = iconOpenRes;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public void setEqBgOnRes(int eqBgOnRes) {
        this.eqBgOnRes = eqBgOnRes;
    }

    public void setEqBtOnRes(int eqBtOnRes) {
        this.eqBtOnRes = eqBtOnRes;
    }

    // seek-bar colour resource (R.color.marquee_seekbar_color_XX)
    public int getSeekbarColorRes() {
        return seekbarColorRes;
    }

    /**
     * getColorRes and getColorResId are two more names for the seek-bar colour resource.
     */
    public int getColorRes() {
        return seekbarColorRes;
    }

    public int getColorResId() {
        return seekbarColorRes;
    }

    /**
     * Returns the seek-bar colour resource id, not a resolved colour, even though the name is
     * getColor.
     */
    public int getColor() {
        return seekbarColorRes;
    }

    /**
     * visualizerColor returns the same field as the seek-bar getters, so within one theme the
     * visualizer and the seek bar can never differ.
     */
    public int visualizerColor() {
        return seekbarColorRes;
    }

    /**
     * Returns seekbarColorRes, not accentColor; getAccentColor is the getter that reads the accent
     * field.
     */
    public int getAccentColorRes() {
        return seekbarColorRes;
    }

    public int getSeekBarColor() {
        return seekbarColorRes;
    }

    // primary (background) colour
    public int getBackgroundColor() {
        return primaryColor;
    }

    public int getColorValue() {
        return primaryColor;
    }

    // accent colour
    public int getAccentColor() {
        return accentColor;
    }

    public int getTintColor() {
        return accentColor;
    }

    public int getIndicatorColor() {
        return accentColor;
    }

    // dial background (home*_bg)
    public int getBgRes() {
        return bgRes;
    }

    /**
     * The dial background, the arc and the progress image all read bgRes, so within one theme they
     * always show the same image.
     */
    public int getArcResId() {
        return bgRes;
    }

    public int getArcBackgroundRes() {
        return bgRes;
    }

    public int progressImage() {
        return bgRes;
    }

    // circle background (home*_bg2)
    public int circleBackground() {
        return bg2Res;
    }

    // equalizer dial pointer (home*_bg3)
    public int trackImage() {
        // trackImage returns the bg3Res image, not any seek-bar value.
        return bg3Res;
    }

    // dial pointer (home*_icon_dot)
    public int getDotRes() {
        return iconDotRes;
    }

    /**
     * The four thumb getters all return iconDotRes, so every thumb shares the dial pointer's
     * image.
     */
    public int getThumbResId() {
        return iconDotRes;
    }

    public int getThumbRes() {
        return iconDotRes;
    }

    public int thumbImage() {
        return iconDotRes;
    }

    // "on" icon (home*_icon_open)
    public int getIconRes() {
        return iconOpenRes;
    }

    // background of the dot button (eq_bg_*)
    public int getDotBgResId() {
        return eqBgOnRes;
    }

    /**
     * getDotBgResId, getBtnBg and getDotBackgroundRes are three names for eqBgOnRes.
     */
    public int getBtnBg() {
        return eqBgOnRes;
    }

    public int getDotBackgroundRes() {
        return eqBgOnRes;
    }

    // switch "on" image, the counterpart of R.drawable.off (eq_bt_*)
    public int getOnDrawableRes() {
        return eqBtOnRes;
    }

    /**
     * getOnDrawableRes, getSwitchOnRes and getSwitchOnIconRes are three names for eqBtOnRes.
     */
    public int getSwitchOnRes() {
        return eqBtOnRes;
    }

    public int getSwitchOnIconRes() {
        return eqBtOnRes;
    }
}
