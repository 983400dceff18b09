/*
 * Shows one equalizer seek bar per band plus a popup list of presets, and keeps the band values,
 * the shown preset name and the stored preferences in step. The fragment must be attached to a
 * MainActivity. onCreate registers a broadcast receiver, onCreateView builds the band items and
 * their arrays, and onViewCreated themes them, wires their listeners, loads the starting values
 * and builds the popup. A finished seek bar drag sends the level to the host activity, records it
 * in eqValue, and compares the text form of eqValue with every preset to choose between a preset
 * name and the Custom label. The receiver and the preset callbacks share the global
 * ThemeManager.equalizers list and ThemeManager.equalizerIndex, where -1 means custom values;
 * onPause writes that selection back to the preferences.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenvaro.eqlibrary.view.EqHorizontalLinearLayoutCompat
import com.fenvaro.eqlibrary.view.EqHorizontalScrollView
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.EqualizerSeekBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Collections

/**
 * Acts as the click listener for the preset name, save button and disable overlay, as the move and
 * drag callback of the preset list, and as the item listener of the preset adapter.
 */
class CustomEqFragment : Fragment(), View.OnClickListener, ItemTouchCallback.Listener, PresetAdapter.Listener {
    /**
     * Root view inflated in onCreateView; applyTheme paints its background, and onDestroy clears
     * it after emptying its parent.
     */
    private var initView: View? = null
    /**
     * Shadows the Fragment's own context property inside this class, so registration and
     * unregistration of the receiver go through this same object; calls to getContext() elsewhere
     * still reach the Fragment's value.
     */
    private var context: Context? = null
    private var recyclerView: RecyclerView? = null
    private var eqScrollView: EqHorizontalScrollView? = null
    private var linearLayout: EqHorizontalLinearLayoutCompat? = null

    /**
     * Per-band value labels, indexed by band number rather than by on-screen position.
     */
    private var viewDBsList: Array<TextView?>? = null
    /**
     * Per-band seek bars, indexed by band; each one's tag holds its band index.
     */
    private var seekBars: Array<EqualizerSeekBar?>? = null // seekbar_eqlizer

    /**
     * Per-band frequency labels, filled from EqBands.labelFor in onCreateView.
     */
    private var frequencyLabels: Array<TextView?>? = null
    /**
     * Current band values in band order. A finished seek bar drag, the receiver and the initial
     * load in onViewCreated write it, and its Arrays.toString text is what gets compared with the
     * presets.
     */
    private var eqValue: IntArray? = null
    private var vibrator: Vibrator? = null
    /**
     * Kept in a field so an ACTION_PRESET_CHANGE broadcast can dismiss the open save dialog.
     */
    private var saveDialog: EqDialog? = null
    /**
     * Kept in a field so an ACTION_PRESET_CHANGE broadcast can dismiss the open rename or delete
     * dialog.
     */
    private var renameDialog: EqDialog? = null
    /**
     * Overlay that updateDisableView hides while the equalizer is on and shows while it is off;
     * its clicks go to onClick for tracking.
     */
    private var disableView: View? = null


    /**
     * Created together with the fragment, so the instance that onCreate registers is the same one
     * onDestroy unregisters.
     */
    private val receiver = CustomEqReceiver(this)

    companion object {
        val TAG: String = CustomEqFragment::class.java.simpleName
        fun getTagName(): String = TAG
    }

    /**
     * Set by the cast in onAttach and cleared in onDetach; the calls through it are null-safe, so
     * between those two points they do nothing.
     */
    private var mainActivity: MainActivity? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both actions share one filter and are told apart inside CustomEqReceiver.onReceive.
        val intentFilter = IntentFilter().apply {
            addAction(MusicEffectService.ACTION_EQ_NOTI_CUSTOM_EQ_FRAGMENT)
            addAction(MusicEffectService.ACTION_PRESET_CHANGE)
        }
        // Registration uses the context stored in onAttach. onDestroy unregisters it inside a try,
        // so a failed or repeated unregister only prints a stack trace.
        // From 33 the export flag is required; both actions come from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context?.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context?.registerReceiver(receiver, intentFilter)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }




    // 初始化并显示
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set to true while the view exists; onDetach sets it back to false.
        MainActivity.eqPageVisible = true
        var vLp: ViewGroup.LayoutParams
        var bandItem: ConstraintLayout
        initView = inflater.inflate(R.layout.fragment_custom_equalizer, container, false)

        eqScrollView = initView?.findViewById(R.id.eqHorizontalScrollView)
        linearLayout = initView?.findViewById(R.id.testLinLayout)


        // The four arrays are sized from EqBands.bandCount(), and both loops below fill each index
        // from 0 to bandCount - 1.
        viewDBsList = arrayOfNulls(EqBands.bandCount())
        seekBars = arrayOfNulls(EqBands.bandCount()) //seekbar_equalizer
        frequencyLabels = arrayOfNulls(EqBands.bandCount())
        eqValue = IntArray(EqBands.bandCount())
        // Emptied first so a recreated view never keeps band items from a previous inflate.
        linearLayout?.removeAllViews()
        // With the flag on, bands are built from last to first, and band i is added at child
        // position bandCount - 1 - i. With 10 bands, band 9 goes to position 0 and band 0 to
        // position 9, so the on-screen order is reversed while the arrays stay indexed by band.
        // Each insert position equals the current child count, so every add is a valid append.
        if (FeatureFlags.instance.isEnabled()) {
            for (i in EqBands.bandCount() - 1 downTo 0) {
                // Inflated with no parent, so the item has no layout params until they are set
                // just below.
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.eq_lib_item_layout, null)

                    bandItem = (view as ConstraintLayout)
                    vLp = LinearLayoutCompat.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    bandItem.setLayoutParams(vLp)


                // Relies on the item layout's child order: child 0 is the value TextView, child 1
                // the EqualizerSeekBar and child 2 the label TextView. Any other order fails these
                // casts with ClassCastException.
                viewDBsList?.set(i, bandItem.getChildAt(0) as TextView)
                frequencyLabels?.set(i,bandItem.getChildAt(2) as TextView)
                frequencyLabels?.get(i)?.text= EqBands.labelFor(i)
                seekBars?.set(i,bandItem.getChildAt(1) as EqualizerSeekBar)
                seekBars?.get(i)?.setTag(i)
                linearLayout?.addView(bandItem, EqBands.bandCount() - 1 - i)
            }
        } else {
            // With the flag off, band i goes to child position i, so the screen shows the bands in
            // array order.
            for (i in 0 until EqBands.bandCount()) {
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.eq_lib_item_layout, null)

                    bandItem = (view as ConstraintLayout)
                    vLp = LinearLayoutCompat.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    bandItem.setLayoutParams(vLp)


                viewDBsList?.set(i,bandItem.getChildAt(0) as TextView)
                frequencyLabels?.set(i,bandItem.getChildAt(2) as TextView)
                frequencyLabels?.get(i)?.text = EqBands.labelFor(i)
                seekBars?.set(i,bandItem.getChildAt(1) as EqualizerSeekBar)
                seekBars?.get(i)?.tag = i
                linearLayout?.addView(bandItem, i)
            }
        }
        toggleButton = initView?.findViewById(R.id.btnEq)
        val service = MusicEffectService.instance
        // Takes the state from the running service first, then from the host activity, and falls
        // back to false when neither is there.
        eqEnabled = service?.isEqEnabled2() ?: mainActivity?.isEffectEnabled() ?: false
        toggleButton?.setOnClickListener{ view -> onToggleClick(view) }
        disableView = initView?.findViewById(R.id.vi_disable)
        disableView?.setOnClickListener(this)
        initView?.findViewById<View?>(R.id.backBtn)?.setOnClickListener { v: View? ->
            onBackClick(v!!)
        }
        presetLayout = initView?.findViewById(R.id.eqPresetLayout)
        // The cast has no safe call, so the layout must contain eqList as a TextView or inflation
        // of this screen throws.
        presetNameView = initView?.findViewById<View>(R.id.eqList) as TextView
        presetNameView?.setOnClickListener(this)
        saveIcon = initView?.findViewById(R.id.saveBtn)
        saveIcon?.setOnClickListener(this)

        return initView
    }



    /**
     * Runs from onPause. If the label shows Custom, it stores index -1, the edited flag and
     * eqValue. If the index is above 14, it stores that index in both preference stores with the
     * edited flag cleared. For indices 0 through 14 it writes nothing and only asks the activity
     * to reapply and rename.
     */
    private fun syncState(){
        getContext()?.apply {
            if (presetNameView != null && presetNameView?.text.toString() == resources.getString(R.string.fenvaro_custom)) {
                ThemeManager.equalizerIndex = -1
                EqPrefs.setHasEditEq(getContext(), true)

                if (activity != null) {
                    EqPrefs.setEqValue(activity, eqValue)
                }
                EqPrefs.setPresetPosition(getContext(), ThemeManager.equalizerIndex)
            } else if (ThemeManager.equalizerIndex > 14) {
                EqPrefs.setHasEditEq(getContext(), false)
                EqPrefs.setPresetPosition(getContext(), ThemeManager.equalizerIndex)
                PresetSelectionStore.get(getContext()).setPresetIndex(ThemeManager.equalizerIndex)
            }
            mainActivity?.applyCurrentPreset()
            presetNameView?.let { mainActivity?.updatePresetName(it.text.toString()) }
        }
    }

    /**
     * Runs before onDetach, so the stored context is still set when the receiver is unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppLog.log("onDestroy_this=$this")
        try {
            context?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Drops any pending list refresh so it cannot run against a destroyed view.
        handler.removeCallbacks(refreshRunnable)
        // Clears every child of the root's parent, not only the root, and then lets go of the
        // root.
        val parent = initView?.getParent()
        if (parent != null) {
            (parent as ViewGroup).removeAllViews()
        }
        initView = null

    }

    override fun onDetach() {
        super.onDetach()
        MainActivity.eqPageVisible = false
        // Set to null after onDestroy has already used it to unregister the receiver.
        context = null
        mainActivity = null
    }

    override fun onPause() {
        super.onPause()
        // Writes the current selection and values to the preferences each time the fragment leaves
        // the foreground.
        syncState()
    }



    /**
     * Static nested receiver that reaches the fragment only through a weak reference, so a
     * registered receiver does not keep the fragment alive. Broadcasts that arrive after the
     * fragment has been collected are ignored.
     */
    private class CustomEqReceiver(fragment: CustomEqFragment) : BroadcastReceiver() {
        private val fragmentRef: WeakReference<CustomEqFragment> = WeakReference(fragment)

        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get()
            if (fragment != null) {
                when (intent.action) {
                    MusicEffectService.ACTION_EQ_NOTI_CUSTOM_EQ_FRAGMENT -> {
                        // Reads the custom band text held by the activity; a null parse result
                        // makes this broadcast do nothing.
                        val intValues = MainActivity.parseIntArray(fragment.mainActivity?.customBandsString)
                        if (intValues != null) {
                            val values = fragment.eqValue
                            if (values != null) {
                                // The loop runs over eqValue's length, so the parsed array needs
                                // at least EqBands.bandCount() entries. A shorter one throws
                                // IndexOutOfBoundsException.
                                for (i in values.indices) {
                                    fragment.seekBars?.get(i)?.setValue(intValues[i])
                                    fragment.eqValue?.set(i, intValues[i])
                                }
                            }
                            // Presets are matched by the text form of their arrays, so two arrays
                            // match only when they have the same length and the same values in the
                            // same order.
                            val tempEqValues = Arrays.toString(fragment.eqValue)
                            var matched = false
                            var matchIndex = 0
                            val equalizers = ThemeManager.equalizers
                            // Linear scan; the first preset whose values match wins.
                            while (matchIndex < equalizers.size) {
                                if (tempEqValues == Arrays.toString(equalizers[matchIndex].values)) {
                                    // matched becomes true when a preset matches.
                                    // False means no match, and the Custom label is shown.
                                    matched = true
                                    break
                                }
                                matchIndex++
                            }
                            if (!matched) {
                                fragment.presetNameView?.setText(R.string.fenvaro_custom)
                                ThemeManager.equalizerIndex = -1
                                fragment.saveIcon?.setImageResource(R.drawable.eq_ic_save)
                                return
                            }
                            // A match shows that preset's name, selects its index and uses the
                            // icon for its type.
                            fragment.presetNameView?.text = equalizers[matchIndex].name
                            ThemeManager.equalizerIndex = matchIndex
                            fragment.saveIcon?.setImageResource(
                                PresetAdapter.iconFor(equalizers[ThemeManager.equalizerIndex].type)
                            )
                        }
                    }
                    MusicEffectService.ACTION_PRESET_CHANGE -> {
                        // Any open save or rename dialog is closed before the selection changes
                        // under it.
                        if (fragment.saveDialog != null && fragment.saveDialog?.isShowing ?: false) {
                            fragment.saveDialog?.dismiss()
                        }
                        if (fragment.renameDialog != null && fragment.renameDialog?.isShowing ?: false) {
                            fragment.renameDialog?.dismiss()
                        }
                        // A missing "pos" extra reads as 0, and values outside 0 to 15 are also
                        // treated as 0. With pos 0 and no edits stored, the saved selection index
                        // is reapplied if it is within the list. Any other pos maps to list index
                        // pos - 1, so pos 3 selects preset 2, and it is ignored when the list is
                        // shorter.
                        var equNum = intent.getIntExtra("pos", 0)
                        if (equNum > 15 || equNum < 0) {
                            equNum = 0
                        }
                        if (equNum == 0) {
                            if (!EqPrefs.getHasEditEq(context)) {
                                val savedIndex = PresetSelectionStore.get(context).getPresetIndex()
                                if (savedIndex >= 0 && savedIndex < ThemeManager.equalizers.size) {
                                    fragment.onItemClick(savedIndex)
                                }
                            }
                        } else if (equNum - 1 < ThemeManager.equalizers.size) {
                            fragment.onItemClick(equNum - 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Main-thread handler; only refreshRunnable is posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Preset list popup, built in onViewCreated and shown below presetLayout when the preset name
     * is clicked.
     */
    private var popupWindow: PopupWindow? = null
    private var presetLayout: View? = null
    private var presetNameView: TextView? = null


    private var presetAdapter: PresetAdapter? = null
    /**
     * Attached to the preset list in onViewCreated, with drag and swipe both turned off there.
     */
    private var itemTouchHelper: ItemTouchHelperHelper? = null
    /**
     * Preset database, created in onViewCreated. Every call through it is null-safe, and a missing
     * store counts as a failed insert, delete, rename or swap.
     */
    private var eqDataStore: SqliteEqPresetStore? = null
    private var saveIcon: ImageView? = null
    private var toggleButton: ImageView? = null
    /**
     * Local copy of the equalizer switch, read for icons, colors and the value sent by
     * onToggleClick.
     */
    private var eqEnabled = false


    /**
     * Captured in onViewCreated; while it is null, setEqEnabled and refreshEqState leave the
     * toggle icon and seek bar colors unchanged.
     */
    private var currentTheme: Theme? = null




    /**
     * The cast to MainActivity throws ClassCastException if any other activity hosts this
     * fragment.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        this.mainActivity = context as MainActivity
        this.vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Depends on the arrays and views that onCreateView filled in; all work below runs only when
     * the host activity is present.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ThemeManager.lastThemeIndex = -1
        currentTheme = ThemeManager.theme
        val theme = ThemeManager.theme

        val hostActivity = mainActivity
        if (hostActivity != null) {
            // The accent color falls back to a fixed resource when there is no theme. The shadow
            // reuses its RGB with alpha 112 of 255, so it is about 44% opaque.
            val actColor = ColorResolver.getColor(hostActivity, theme?.accentColorRes ?: R.color.marquee_seekbar_color_00)
            ColorSchemeBuilder()
                .background(theme?.backgroundColor ?: Color.parseColor("#313131"))
                .textColor(ColorResolver.getColor(hostActivity, android.R.color.white))
                .progressColor(ColorResolver.getColor(hostActivity, theme?.accentColorRes ?: R.color.marquee_seekbar_color_00))
                .thumbColor(ColorResolver.getColor(hostActivity, theme?.accentColorRes ?: R.color.marquee_seekbar_color_00))
                .shadowColor(Color.argb(112, Color.red(actColor), Color.green(actColor), Color.blue(actColor)))
                .commit()

            applyTheme(theme)


            // Each listener captures its own band index i, so callbacks from a bar always reach
            // the same slot in eqValue and viewDBsList.
            for (i in 0 until EqBands.bandCount()) {
                seekBars?.get(i)?.setOnSeekBarChangeListener(object : EqualizerSeekBar.OnSeekBarChangeListener {
                    override fun onTick() {
                        if (PresetSelectionStore.get(getContext()).isVibrationEnabled()) {
                            // Pattern of 0 ms wait then 60 ms vibration, and -1 means it does not
                            // repeat.
                            vibrator?.vibrate(longArrayOf(0, 60), -1)
                        }
                    }

                    // While the thumb is still moving, only the value label is updated; the band
                    // level, eqValue and preset matching wait for the finish callback.
                    override fun onProgressChanged(progress: Int, isChangedByUser: Boolean, isFinish: Boolean) {
                        if (isFinish) {
                            // setBandLevel and the preset scan run on the Default dispatcher. View
                            // changes and eqValue's write and snapshot are switched to Main, where
                            // the other writers of eqValue run.
                            CoroutineScope(Dispatchers.Default).launch {
                                hostActivity.setBandLevel(i, progress)
                                val eqValuesText = withContext(Dispatchers.Main) {
                                    viewDBsList?.get(i)?.text = progress.toString()
                                    eqValue?.set(i, progress)
                                    Arrays.toString(eqValue)
                                }
                                //fresh the select Eq item
                                if (isChangedByUser) {
                                    var matched = false
                                    var matchIndex = -1

                                    for (index in ThemeManager.equalizers.indices) {
                                        val presetValuesText = Arrays.toString(ThemeManager.equalizers[index].values)
                                        if (eqValuesText == presetValuesText) {
                                            matched = true
                                            matchIndex = index
                                            break
                                        }
                                    }

                                    // saveEqState runs before the index becomes -1, so when a
                                    // preset was selected it still stores that preset's position,
                                    // together with the edited flag and eqValue.
                                    if (!matched) {
                                        withContext(Dispatchers.Main) {
                                            presetNameView?.setText(R.string.fenvaro_custom)
                                            saveEqState()
                                            ThemeManager.equalizerIndex = -1
                                            saveIcon?.setImageResource(R.drawable.eq_ic_save)
                                        }

                                    } else {
                                        withContext(Dispatchers.Main) {
                                            presetNameView?.text = ThemeManager.equalizers[matchIndex].name
                                            ThemeManager.equalizerIndex = matchIndex
                                            saveIcon?.setImageResource(PresetAdapter.iconFor(ThemeManager.equalizers[ThemeManager.equalizerIndex].type))
                                        }

                                        // These preference writes run on the Default dispatcher
                                        // after the Main block has set the new index.
                                        EqPrefs.setPresetPosition(getContext(), ThemeManager.equalizerIndex)
                                        PresetSelectionStore.get(getContext()).setPresetIndex(ThemeManager.equalizerIndex)
                                        EqPrefs.setHasEditEq(getContext(), false)
                                    }
                                    withContext(Dispatchers.Main) {
                                        hostActivity.onBandChanged()
                                    }
                                }
                            }
                        } else {
                            viewDBsList?.get(i)?.text = progress.toString()
                        }
                    }

                    override fun onTrackingStopped() {
                        // Sends the shown name to the activity when a drag ends, whatever the
                        // matching decided.
                        hostActivity.updatePresetName(presetNameView?.text.toString())
                    }

                    override fun onDisabledClick() {
                        EqAnalytics.Tracker.track(hostActivity, toggleButton, EqAnalytics.Source.EQ)
                    }
                })
            }
            activity?.let {
                eqDataStore = SqliteEqPresetStore(it)
            }


            // Index -1 loads the stored custom bands. Any other index is clamped into the list
            // first; index 20 with 10 presets becomes 0, and that preset's values are used. In
            // both cases values must have at least bandCount entries.
            var values = IntArray(EqBands.bandCount())
            if (ThemeManager.equalizerIndex == -1) {
                presetNameView?.text = hostActivity.resources.getString(R.string.fenvaro_custom)
                // 使用应用编辑值
                values = EqPrefs.getCustomBands(activity)
            } else {
                val savedEqualizers = ThemeManager.equalizers

                var index = ThemeManager.equalizerIndex
                if (index < 0 || index >= savedEqualizers.size) {
                    index = 0
                }
                ThemeManager.equalizerIndex = index
                presetNameView?.text = savedEqualizers[index].name
                // 加载的预置
                saveIcon?.setImageResource(PresetAdapter.iconFor(savedEqualizers[ThemeManager.equalizerIndex].type))
                values = savedEqualizers[ThemeManager.equalizerIndex].values
            }
            (activity as MainActivity?)?.toggleServiceFlag(true)

            val currentValues = eqValue
            if (currentValues != null) {
                // eqValue is filled at once, but the label and seek bar updates are posted to each
                // bar, so they run later on the main thread, after the bar is attached.
                for (i in currentValues.indices) {
                    currentValues[i] = values[i]
                    seekBars?.get(i)?.post {
                        viewDBsList?.get(i)?.text = currentValues[i].toString()
                        seekBars?.get(i)?.setInitDbValue(currentValues[i])
                    }
                }
            }
            // The pair of the call above: the stored flag comes back once the seek bars are set.
            (activity as MainActivity?)?.toggleServiceFlag(false)
            val contentView = LayoutInflater.from(hostActivity)
                .inflate(R.layout.eqlist_window, null)
            // 160 dp converted to pixels; at density 2.0 the popup is 320 px wide.
            val width = (160 * hostActivity.resources.displayMetrics.density).toInt()
            popupWindow = PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT)
            popupWindow!!.setBackgroundDrawable(ColorDrawable())
            popupWindow?.animationStyle = R.style.popwin_anim_style
            // Focusable and outside-touchable, so a tap outside the popup closes it.
            popupWindow?.isFocusable = true
            popupWindow?.isOutsideTouchable = true
            recyclerView = contentView.findViewById(R.id.recyclerView)
            recyclerView?.layoutManager = LinearLayoutManager(requireContext())
            recyclerView?.setHasFixedSize(true)
            itemTouchHelper = ItemTouchHelperHelper(this)
            itemTouchHelper!!.attachToRecyclerView(recyclerView)
            // Drag and swipe are turned off right after attaching, so list moves begin only from
            // onStartDrag.
            itemTouchHelper?.setDragEnabled(false)
            itemTouchHelper?.setSwipeEnabled(false)
            presetAdapter = PresetAdapter()
            presetAdapter!!.setListener(this@CustomEqFragment)
            recyclerView?.adapter = presetAdapter
            // Runs last, once the band row and its scroll view exist.
            playEntranceAnimation()
        }
    }

    /**
     * Only presets of type 14, the type saveUserPreset gives new presets, open the rename and
     * delete dialog; any other preset shows a toast and nothing else.
     */
    override fun onItemLongClick(position: Int) {
        if(ThemeManager.equalizers.get(position).type != 14){
            Toast.makeText(activity,getString(R.string.tip_not_delete),Toast.LENGTH_SHORT).show()
            return
        }
        showRenameDialog(position)
    }

    /**
     * Keeps the selection on the same preset: when the selected index is from it becomes to, and
     * when it is to it becomes from. For example, with preset 2 selected, moving 2 to 3 selects 3.
     */
    override fun onItemMove(from: Int, to: Int): Boolean {
        if(ThemeManager.equalizerIndex == from){
            ThemeManager.equalizerIndex = to
        }else if(ThemeManager.equalizerIndex == to){
            ThemeManager.equalizerIndex = from
        }
        
        
        val equalizers = ThemeManager.equalizers
        
        val fromIndex = equalizers[from].index
        val fromId = equalizers[from].id

        val toIndex = equalizers[to].index
        val toId = equalizers[to].id
        

        val result  = eqDataStore?.swapPresetIndex(fromId,toIndex,toId,fromIndex)
        
        // Compared with true, so a null result from a missing store also shows the toast. The
        // in-memory swap below still goes ahead.
        if(result != true){
            Toast.makeText(getContext(),"error",Toast.LENGTH_SHORT).show()
        }

        // The stored index fields are exchanged first and the list positions second, so each
        // preset keeps the index it took from the other one.
        equalizers[from].index = toIndex
        equalizers[to].index = fromIndex
        
        Collections.swap(equalizers,from,to)
       
        // 交换单元数据
        presetAdapter?.notifyItemMoved(from,to)
        
        return true

    }

    /**
     * Selects the preset, shows its icon and name, pushes its values into the seek bars, closes
     * the popup and clears the edited flag. Only NullPointerException is caught; a position
     * outside the list still throws.
     */
    override fun onItemClick(position: Int) {
        try {
            ThemeManager.equalizerIndex = position
            saveIcon?.setImageResource(PresetAdapter.iconFor(ThemeManager.equalizers[position].type))
            presetNameView?.text = ThemeManager.equalizers[position].name
            applyPresetValues(position)
            popupWindow?.dismiss()
            EqPrefs.setHasEditEq(getContext(), false)
            // A pick past the service's 15 preset slots goes to its slot 0, which reads this, as
            // syncState stores it.
            if (position > 14) EqPrefs.setPresetPosition(getContext(), position)
            mainActivity?.applyCurrentPreset()
            mainActivity?.updatePresetName(presetNameView?.text.toString())
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
        }
    }

    // Refreshes the preset list unless the RecyclerView reports it is busy
    private val refreshRunnable = object : Runnable {
        // RecyclerView throws if an adapter is notified while it is computing layout, so the
        // refresh is skipped at that moment and not retried.
        override fun run() {
            val list = recyclerView
            if (list != null && !list.isComputingLayout) {
                presetAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onMoveFinished() {
        // Removing before posting leaves at most one pending refresh, however many moves finish in
        // a row.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    /**
     * Does nothing; swiping is turned off in onViewCreated.
     */
    override fun onItemSwiped(position: Int) {

    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper?.startDrag(viewHolder)
    }

    /**
     * Sets each seek bar to the matching preset value. Values beyond the number of bars are
     * skipped, and eqValue is not written here.
     */
    private fun applyPresetValues(presetIndex: Int) {
        val presetValues = ThemeManager.equalizers[presetIndex].values
        seekBars?.let {
            presetValues.forEachIndexed{index,value ->
                if(index < it.size){
                    it[index]?.setCurrentDBValue(value)
                }
            }
        }
    }

    // 刷新 EQ 开关状态和 UI

    fun refreshEqState() {
        // Reads the switch from the activity, while setEqEnabled takes it as an argument; both
        // then update the same icon, colors and enabled states.
        eqEnabled = mainActivity?.isEqualizerOn() ?: false
        currentTheme?.let { t ->
            toggleButton?.setImageResource(if (eqEnabled) t.switchOnIconRes else R.drawable.off)
            seekBars?.forEach { it?.setThemeColor(t.seekBarColor, eqEnabled) }
        }
        saveIcon?.isEnabled = eqEnabled
        presetNameView?.isEnabled = eqEnabled
        updateDisableView(eqEnabled)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.eqList -> popupWindow?.showAsDropDown(presetLayout)
            // With a preset selected, the save button clicks the preset name, which opens the list
            // popup. With custom values (index below 0), it opens the save dialog.
            R.id.saveBtn -> if (ThemeManager.equalizerIndex >= 0) {
                presetNameView?.performClick()
            } else {
                saveUserPreset()
            }

            R.id.vi_disable -> {
                mainActivity?.let { activity ->
                    EqAnalytics.Tracker.track(activity, toggleButton, EqAnalytics.Source.EQ)
                }
            }
        }
    }

    /**
     * The dialog is only created when the activity is present, and its listener is set after
     * showDialog.
     */
    private fun showRenameDialog(position: Int) {
        val oldName = ThemeManager.equalizers[position].name

        mainActivity?.let{
            renameDialog = RenameDialog(it,oldName)
        }

        renameDialog?.showDialog()
        renameDialog?.setListener(object : EqDialog.Listener {
            override fun onDelete(callBack: EqDialog.Callback) {
                // 判断是否可删除
                if (ThemeManager.equalizers.size <= 1) {
                    callBack.onResult(false)
                    return
                }

                CoroutineScope(Dispatchers.Default).launch {
                    //delete
                    val deletedRows = eqDataStore?.deletePreset(ThemeManager.equalizers[position].id) ?: 0
                    if (deletedRows > 0) {
                        withContext(Dispatchers.Main) {
                            ThemeManager.equalizers.removeAt(position)
                            // Only a delete at or before the selection moves it. If the deleted
                            // preset was the one shown, the selection goes to 0. Otherwise it
                            // moves down one, so with 5 selected and 2 deleted it becomes 4, and
                            // an out-of-range result is clamped to 0.
                            if (position <= ThemeManager.equalizerIndex) {
                                if (presetNameView?.text == oldName) {
                                    ThemeManager.equalizerIndex = 0
                                    presetNameView?.text = ThemeManager.equalizers[0].name
                                    saveIcon?.setImageResource(
                                        PresetAdapter.iconFor(
                                            ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                                        )
                                    )
                                } else {
                                    ThemeManager.equalizerIndex =
                                        --ThemeManager.equalizerIndex

                                    if (
                                        (ThemeManager.equalizerIndex >= ThemeManager.equalizers.size) || (
                                                ThemeManager.equalizerIndex < 0)
                                    ) {
                                        ThemeManager.equalizerIndex = 0
                                    }
                                }

                                applyPresetValues(ThemeManager.equalizerIndex)
                                presetNameView?.text = ThemeManager.equalizers[ThemeManager.equalizerIndex].name
                            }
                            // If the stored position was the deleted one, the edited flag is set
                            // so that position is no longer reapplied as a preset.
                            withContext(Dispatchers.IO) {
                                if (EqPrefs.getPresetPosition(getContext()) == position) {
                                    EqPrefs.setHasEditEq(getContext(), true)
                                }
                            }
                            presetAdapter?.notifyItemRemoved(position)
                            mainActivity?.applyCurrentPreset()
                            mainActivity?.updatePresetName(presetNameView?.text.toString())
                            callBack.onResult(true)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callBack.onResult(false)
                        }
                    }
                }
            }

            // The new name is checked against every preset, including the one being renamed, so
            // keeping the same name is reported as a failure.
            override fun onRename(newName: String, callBack: EqDialog.Callback) {
                CoroutineScope(Dispatchers.Default).launch {
                    for (index in ThemeManager.equalizers.indices) {
                        if (newName == ThemeManager.equalizers[index].name) {
                            withContext(Dispatchers.Main) {
                                callBack.onResult(false)
                            }
                            return@launch
                        }
                    }
                    val result = eqDataStore?.renamePreset(
                        ThemeManager.equalizers[position].id,
                        newName
                    ) ?: 0

                    if (result > 0) {
                        withContext(Dispatchers.Main) {
                            // The shown label changes only when it was showing the old name.
                            if (presetNameView?.text == oldName) {
                                presetNameView?.text = newName
                            }
                            ThemeManager.equalizers[position].name = newName
                            // 更新单元数据
                            presetAdapter?.notifyItemChanged(position)

                            mainActivity?.updatePresetName(presetNameView?.text.toString())
                            callBack.onResult(true)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callBack.onResult(false)
                        }
                    }

                }
            }
        })

    }


    /**
     * Stores the position only when a preset is selected. The edited flag follows whether the
     * label reads Custom, and eqValue is saved in both cases.
     */
    private fun saveEqState() {
        getContext()?.let {
            if (ThemeManager.equalizerIndex != -1) {
                EqPrefs.setPresetPosition(getContext(), ThemeManager.equalizerIndex)
                PresetSelectionStore.get(getContext()).setPresetIndex(ThemeManager.equalizerIndex)
            }
            if (presetNameView != null && (presetNameView?.text.toString() == it.resources.getString(R.string.fenvaro_custom))) {
                EqPrefs.setHasEditEq(getContext(), true)
            } else {
                EqPrefs.setHasEditEq(getContext(), false)
            }
            if (activity != null) {
                EqPrefs.setEqValue(activity, eqValue)
            }
        }
    }

    /**
     * Clears the edited flag and moves the stored selection index up by one, capped at the last
     * preset. A stored 3 with 4 presets stays at 3. Called after a new preset is put at position
     * 0, which moves every older preset one place down.
     */
    private fun moveToNextPreset() {
        // 恢复调整状态
        EqPrefs.setHasEditEq(getContext(), false)
        val nextIndex = PresetSelectionStore.get(getContext()).getPresetIndex() + 1
        val equSize = ThemeManager.equalizers.size
        if (nextIndex < equSize) {
            PresetSelectionStore.get(getContext()).setPresetIndex(nextIndex)
        } else {
            PresetSelectionStore.get(getContext()).setPresetIndex(equSize - 1)
        }
        mainActivity?.applyCurrentPreset()
    }

    private fun saveUserPreset() {
        // Saving is only offered for custom values; with a preset selected it returns at once.
        if (ThemeManager.equalizerIndex >= 0) return

        mainActivity?.let{
            saveDialog = SaveDialog(it)
        }

        saveDialog?.showDialog()

        // 设置点击 SAVE 按钮的监听为保存预设功能
        saveDialog?.setListener(object : EqDialog.Listener {

            // The name is checked against every preset; a duplicate or a failed insert reports
            // false without changing the list.
            override fun onSave(eqName: String, callBack: EqDialog.Callback) {
                CoroutineScope(Dispatchers.Default).launch {
                    var isDuplicate = false
                    for (index in ThemeManager.equalizers.indices) {
                        if (eqName == ThemeManager.equalizers[index].name) {
                            isDuplicate = true // 重复
                            break
                        }
                    }

                    if (!isDuplicate) {
                        // 正常保存
                        val newEqPreset = EqPreset()
                        newEqPreset.name = eqName
                        newEqPreset.type = 14 // 用户preset
                        newEqPreset.index = 0 // 移动至头部
                        val dbs = IntArray(EqBands.bandCount())
                        for (k in 0 until EqBands.bandCount()) {
                            // Values come from the seek bars rather than eqValue, and a missing
                            // bar gives 0.
                            dbs[k] = seekBars?.get(k)?.getDBValue() ?: 0
                        }
                        val dbsInt = IntArray(EqBands.bandCount())
                        System.arraycopy(dbs, 0, dbsInt, 0, EqBands.bandCount())
                        newEqPreset.values = dbsInt
                        // An id above 0 counts as success; a missing store gives 0.
                        val newId = eqDataStore?.insertPreset(newEqPreset) ?: 0
                        if (newId > 0) {
                            newEqPreset.id = newId
                            newEqPreset.index = 0

                            withContext(Dispatchers.Main) {
                                ThemeManager.equalizers.add(0, newEqPreset)
                                eqDataStore?.updatePresets(ThemeManager.equalizers)
                                // 排序index
                                for (k in ThemeManager.equalizers.indices) {
                                    ThemeManager.equalizers[k].index = k
                                }

                                // The saved preset becomes the selection, so the label and icon
                                // stop showing Custom.
                                ThemeManager.equalizerIndex = 0
                                presetNameView?.setText(eqName)

                                saveIcon?.setImageResource(PresetAdapter.iconFor(14))

                                // 更新新增单元数据
                                presetAdapter?.notifyItemInserted(ThemeManager.equalizerIndex)
                                if(recyclerView != null){
                                    recyclerView?.scrollToPosition(0)
                                }
                                moveToNextPreset()
                                mainActivity?.updatePresetName(presetNameView?.text.toString())
                                callBack.onResult(true)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                callBack.onResult(false)
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callBack.onResult(false)
                        }
                    }
                }
            }
        })
    }

    private fun updateDisableView(enabled: Boolean) {
        // The overlay is GONE while the equalizer is on and VISIBLE while it is off.
        disableView?.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    private fun onBackClick(v: View) {
        (activity as MainActivity?)?.goBack()
    }

    /**
     * Only asks the activity for the opposite of the local state; eqEnabled itself changes through
     * setEqEnabled or refreshEqState.
     */
    private fun onToggleClick(v: View) {
        // 切换 Equalizer 模式
        mainActivity?.setEqEnabled(!eqEnabled)
    }

    /**
     * Runs only on API 28 and up, with the flag on and while MainActivity.isActivityAlive is true,
     * and clears that flag so it does not run again until something sets it back. A zero-length
     * move shifts the band row one scroll-view width off screen, to the right in RTL and to the
     * left otherwise. When that ends, a 1400 ms decelerating move brings it back to 0.
     */
    private fun playEntranceAnimation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        if (!FeatureFlags.instance.isEnabled()) return
        if (!MainActivity.isActivityAlive) return
        val view = eqScrollView ?: return
        MainActivity.isActivityAlive = false
        val translateAnimation = TranslateAnimation(
            0.0f,
            if (LayoutUtils.isRtl()) view.width.toFloat() else -view.width.toFloat(),
            0.0f,
            0.0f
        )
        translateAnimation.duration = 0
        translateAnimation.fillAfter = true
        translateAnimation.interpolator = AccelerateInterpolator()
        translateAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                val translateAnimation2 = TranslateAnimation(
                    if (LayoutUtils.isRtl()) view.width.toFloat() else -view.width.toFloat(), 0.0f, 0.0f, 0.0f
                )
                translateAnimation2.duration = 1400L
                translateAnimation2.fillAfter = true
                translateAnimation2.interpolator = DecelerateInterpolator()
                linearLayout?.animation = translateAnimation2

            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        (linearLayout?.parent as View).invalidate()
        linearLayout?.animation = translateAnimation
    }

    /**
     * Sets the local switch and updates the toggle icon, seek bar colors, enabled states and
     * overlay from the given value.
     */
    fun setEqEnabled(enable: Boolean) {
        eqEnabled = enable
        currentTheme?.let { t ->
            toggleButton?.setImageResource(if (enable) t.switchOnIconRes else R.drawable.off)
            seekBars?.forEach { it?.setThemeColor(t.seekBarColor, eqEnabled) }
        }
        saveIcon?.isEnabled = eqEnabled
        presetNameView?.isEnabled = eqEnabled
        updateDisableView(eqEnabled)
    }

    // 应用主题背景、seekBar 样式及开关图标
    fun applyTheme(theme: Theme?) {
        // A null theme changes nothing. Seek bars are colored with the current eqEnabled, so a
        // call made before eqEnabled is set would use the old state.
        theme?.let { t ->
            initView?.setBackgroundColor(t.backgroundColor)
            seekBars?.forEach { it?.setThemeColor(t.seekBarColor, eqEnabled) }
            toggleButton?.setImageResource(if (eqEnabled) t.switchOnIconRes else R.drawable.off)
        }
    }


}
