/*
 * Runs a foreground Android service that owns one EqAudioEffect and applies its equalizer, bass
 * boost, virtualizer and volume boost settings. Commands arrive three ways: start intents from
 * widgets go through onStartCommand, broadcasts go through controlReceiver, and bound clients call
 * ServiceBinder, which forwards to the service through a weak reference. onCreate creates the
 * effect object synchronously and then restores saved switches, strengths and the preset on a
 * background coroutine before going foreground; onDestroy writes the switches back. Each switch
 * change runs on Dispatchers.Default, then refreshes UI on the main thread and broadcasts a
 * matching enable action. presetIndex, customBands and presetNames are shared by the preset,
 * notification and binder paths, and the companion keeps the live instance and the preset widget
 * ids.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.Looper
import com.music.tools.equalizer.bassbooster_v2.EqualizerDatabase
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.widget.Widget2x2
import com.music.tools.equalizer.bassbooster_v2.widget.Widget4x2
import com.music.tools.equalizer.bassbooster_v2.widget.WidgetPreset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppActions
import unnamed.AppLog
import unnamed.AppSettings
import unnamed.AudioEffectService
import unnamed.AudioEffectStatus
import unnamed.EqAudioEffect
import unnamed.EqBands
import unnamed.EqPrefs
import unnamed.EqSongInfo
import unnamed.EqualizerNotificationService
import unnamed.ThemeManager
import unnamed.FeatureFlags
import unnamed.IntentFactory
import unnamed.MasterType
import unnamed.MediaNotifier
import unnamed.ModeSwitcher
import unnamed.ProgressStore
import unnamed.WidgetUpdater
import java.lang.ref.WeakReference
import java.util.Arrays
import kotlin.math.max
import kotlin.math.min

class MusicEffectService : EqualizerNotificationService() {
    private val tag = "MusicEffectService"
    /**
     * Sixteen preset labels. Slot 0 is the custom or currently selected preset, and slot i holds
     * ThemeManager.equalizers[i - 1]; slots past the loaded list stay null. The array is filled in
     * onCreate and again on every getPresetTitle call.
     */
    private val presetNames: Array<String?> = arrayOfNulls(16)
    /**
     * A bandCount-sized copy of the saved custom bands, rebuilt in onCreate and in the -3 branch.
     * Only ServiceBinder.getCustomValues reads it, and it stays null until the restore coroutine
     * reaches it.
     */
    private var customBands: IntArray? = null
    /**
     * 0 means the custom slot, which resolves to the saved custom bands or the saved preset
     * position; n > 0 means ThemeManager.equalizers[n - 1]. Most writers store it without bounds
     * checks.
     */
    internal var presetIndex = 0
    private var mediaNotifier: MediaNotifier? = null
    private val binder: IBinder = ServiceBinder(this)
    /**
     * Cleared while onReleaseSlaveAudioEffect tears the effects down, so any refreshNotification
     * that runs in that window does nothing.
     */
    private var notifyAllowed = true
    private lateinit var eqSongInfo: EqSongInfo
    internal lateinit var eqAudioEffect: EqAudioEffect
    /**
     * True until the end of the first onStartCommand call. While it is set, switch actions force a
     * known state instead of toggling the current one.
     */
    private var firstStart = true
    /**
     * Registered by registerControlReceiver in onCreate and unregistered in onDestroy. Its exit
     * and close branches stop the service through the same prepareStop, cancelNotification,
     * stopSelf sequence that onStartCommand uses.
     */
    private val controlReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == Widget2x2.REFRESH_ACTION) {
                widget2x2?.refreshViews(this@MusicEffectService)
            } else if (action == Widget4x2.REFRESH_ACTION) {
                widget4x2?.refreshViews(this@MusicEffectService)
            } else if (action == ACTION_HOMEACTIVITY_EXIT) {
                // Leaving the home screen stops the service only when isEffectEnabled reports
                // nothing active, so effects that are playing keep their service.
                if (!isEffectEnabled()) {
                    prepareStop()
                    cancelNotification()
                    stopSelf()
                }
            } else if (action == "com.kuxun.equalizer.or.musicplayer.close.eq.service") {
                // This literal action releases the effects but leaves the service running, unlike
                // the close action below.
                onReleaseSlaveAudioEffect()
            } else if (action == AppActions.getInstance(this@MusicEffectService).switchAction()) {
                // The first switch after start turns effects on rather than flipping a state that
                // may not be restored yet.
                if (isFirstStart()) {
                    setEqEnabled(true)
                } else {
                    setEqEnabled(!isEffectEnabled())
                }
            } else if (action == AppActions.getInstance(this@MusicEffectService).closeAction()) {
                prepareStop()
                cancelNotification()
                stopSelf()
            }
        }
    }
    /**
     * Widget singletons fetched in onCreate. Every use null-checks them, because getInstance may
     * return null.
     */
    internal var widget2x2: Widget2x2? = null
    internal var widget4x2: Widget4x2? = null
    internal var widgetPreset: WidgetPreset? = null

    /**
     * Routes a switch request by type: -1 is the global switch, the four TYPE_ constants are the
     * single effects, and -3 re-reads the slave mode and rebuilds the session. Other values are
     * ignored.
     */
    override fun onEffectEnableChanged(enable: Boolean, type: Int) {
        when (type) {
            -1 -> setEqEffectEnable(enable)
            TYPE_EQ -> setSelfEqEnable(enable)
            TYPE_BASS -> setSelfBassEnable(enable)
            TYPE_VIRTUALIZER -> setSelfVirtualizerEnable(enable)
            TYPE_VOLUME_BOOST -> setSelfVolumeBoostEnable(enable)
            -3 -> {
                CoroutineScope(Dispatchers.Default).launch {
                    val isOpen = isSlaveOpen()
                    // 状态未变化时不处理
                    if (isOpen == FeatureFlags.getInstance().isOpen()) {
                        return@launch
                    }
                    // 保存自身的音效值，防止被这次更新覆盖
                    EqPrefs.setPresetPosition(
                        this@MusicEffectService,
                        ThemeManager.equalizerIndex
                    )
                    // presetIndex is saved here so that the read at the end of this block returns
                    // it after the equalizers are reloaded.
                    EqPrefs.setPresetIndex(
                        applicationContext,
                        presetIndex
                    )
                    // The flag is updated before ModeSwitcher reads it back, so forMode receives
                    // the new mode and commit applies it.
                    FeatureFlags.getInstance().setOpen(isOpen)
                    ModeSwitcher.forMode(
                        FeatureFlags.getInstance().isOpen()
                    ).commit()
                    // 同步到app环境
                    EqPrefs.setSlaveMode(
                        this@MusicEffectService,
                        isOpen
                    )
                    // 刷新session恢复初始值
                    eqAudioEffect.releaseSession()
                    // The presets are reloaded after the session release and before
                    // applyPresetBands, because applyPresetBands indexes into ThemeManager.equalizers.
                    ThemeManager.loadEqualizers(this@MusicEffectService)
                    // 刷新音效flag-bands
                    val bands =
                        EqPrefs.getCustomBands(this@MusicEffectService)
                    // The arraycopy below copies bands.size entries, so the stored array must not
                    // be longer than bandCount; a shorter one leaves the trailing bands at 0. For
                    // example, with 10 bands and 5 stored values, bands 5 to 9 stay 0.
                    customBands = IntArray(
                        EqBands.bandCount()
                    )
                    System.arraycopy(
                        bands,
                        0,
                        customBands!!,
                        0,
                        bands.size
                    )
                    // This reads back the value saved above, so the preset survives the mode
                    // switch.
                    presetIndex =
                        EqPrefs.getPresetIndex(applicationContext)

                    // 停用上次的，启动新的session
                    eqAudioEffect.initSession()
                    // Band levels are set after initSession so that they land on the new session
                    // rather than the released one.
                    applyPresetBands(presetIndex)

                    // The effect chain stays open only if at least one of EQ, bass or virtualizer
                    // is active according to hasActiveEffect.
                    if (eqAudioEffect.hasActiveEffect()) {
                        eqAudioEffect.openEffects()
                    } else {
                        eqAudioEffect.closeEffects()
                    }

                    // 最后才开启全局的音效开关
                    if (EqAudioEffect.volumeBoostFirst()) {
                        // Each switch receives its own current value after the restart. Volume
                        // boost goes first or last depending on volumeBoostFirst, matching the
                        // restore order in onCreate.
                        eqAudioEffect.getVolumeBoost().setEnabled(eqAudioEffect.getVolumeBoost().isEnabled())
                        eqAudioEffect.setEqEnabled(eqAudioEffect.isEqEnabled())
                        eqAudioEffect.setBassEnabled(eqAudioEffect.isBassEnabled())
                        eqAudioEffect.setVirtualizerEnabled(eqAudioEffect.isVirtualizerEnabled())
                    } else {
                        eqAudioEffect.setEqEnabled(eqAudioEffect.isEqEnabled())
                        eqAudioEffect.setBassEnabled(eqAudioEffect.isBassEnabled())
                        eqAudioEffect.setVirtualizerEnabled(eqAudioEffect.isVirtualizerEnabled())
                        eqAudioEffect.getVolumeBoost().setEnabled(eqAudioEffect.getVolumeBoost().isEnabled())
                    }

                    // 通知服务主线程
                    withContext(
                        Dispatchers.Main
                    ) {
                        // Widget, notification and broadcast work has to happen on the main
                        // thread. The broadcast carries the restored presetIndex as "pos".
                        refreshWidgets(true)
                        // The screens re-read the preset and the drawer's ten-band switch.
                        sendBroadcast(IntentFactory.createIntent(this@MusicEffectService, ACTION_PRESET_CHANGE).putExtra("pos", presetIndex))
                    }
                }
            }
        }
    }

    /**
     * 设置全局音效开关
     *
     * @param isEnable
     */
    fun setEqEffectEnable(isEnable: Boolean) {
        // Enabling is skipped when the global switch is already on; disabling always goes through.
        // UI is refreshed on Main only after setEnabled returns on the background thread.
        if (isEnable && !eqAudioEffect.isEnabled() || !isEnable) {
            AppLog.debug("setEqEffectEnable_isEnable$isEnable")
            CoroutineScope(Dispatchers.Default).launch {
                eqAudioEffect.setEnabled(isEnable)
                withContext(
                    Dispatchers.Main
                ) { notifyWidgetUpdate() }
            }
        }
    }

    fun setSelfBassEnable(isEnable: Boolean) {
        // The guard matches setEqEffectEnable: enabling is skipped when bass is already on, and
        // disabling always runs.
        if (isEnable && !eqAudioEffect.isBassEnabled()
            || !isEnable
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                // The effect chain closes only if no effect would remain on after this change. The
                // new bass value is checked together with the current EQ, virtualizer and volume
                // boost values. For example, turning bass off while the virtualizer is on still
                // calls openEffects.
                if (!(eqAudioEffect.isEqEnabled() || isEnable || eqAudioEffect.isVirtualizerEnabled() || eqAudioEffect.getVolumeBoost().isEnabled())) {
                    eqAudioEffect.closeEffects()
                } else {
                    eqAudioEffect.openEffects()
                }
                // openEffects or closeEffects runs before the switch itself is written. The
                // broadcast below is sent from the background coroutine after the main-thread UI
                // update has finished.
                eqAudioEffect.setBassEnabled(isEnable)
                withContext(Dispatchers.Main) {
                    selfBassEnableUpdate()
                }
                sendBroadcast(
                    IntentFactory.actionIntent(this@MusicEffectService,
                        ACTION_WIDGET_BASS_ENABLE
                    )
                )
            }
        }
    }

    fun setSelfEqEnable(enable: Boolean) {
        // Same pattern as setSelfBassEnable, with the EQ switch as the value being changed.
        if (enable && !eqAudioEffect.isEqEnabled() || !enable) {
            CoroutineScope(Dispatchers.Default).launch {
                if (!(enable || eqAudioEffect.isBassEnabled() || eqAudioEffect.isVirtualizerEnabled() || eqAudioEffect.getVolumeBoost().isEnabled())) {
                    eqAudioEffect.closeEffects()
                } else {
                    eqAudioEffect.openEffects()
                }
                eqAudioEffect.setEqEnabled(enable)
                withContext(Dispatchers.Main) {
                    selfEqualizerEnableUpdate(enable)
                }
                sendBroadcast(IntentFactory.actionIntent(this@MusicEffectService, ACTION_WIDGET_EQ_ENABLE))
            }
        }
    }

    fun setSelfVirtualizerEnable(isEnable: Boolean) {
        // Same pattern as setSelfBassEnable, with the virtualizer as the value being changed.
        if (isEnable && !eqAudioEffect.isVirtualizerEnabled()
            || !isEnable
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                if (!(eqAudioEffect.isEqEnabled() || eqAudioEffect.isBassEnabled()
                            || isEnable
                            || eqAudioEffect.getVolumeBoost().isEnabled())
                ) {
                    eqAudioEffect.closeEffects()
                } else {
                    eqAudioEffect.openEffects()
                }
                eqAudioEffect.setVirtualizerEnabled(isEnable)
                withContext(
                    Dispatchers.Main
                ) { selfVirtualizerEnableUpdate() }
                sendBroadcast(IntentFactory.actionIntent(this@MusicEffectService, ACTION_WIDGET_VIRTUALIZER_ENABLE))
            }
        }
    }

    fun setSelfVolumeBoostEnable(isEnable: Boolean) {
        // Same pattern as setSelfBassEnable. Here the volume boost switch is written through
        // getVolumeBoost rather than directly on eqAudioEffect.
        if (isEnable && !eqAudioEffect.getVolumeBoost().isEnabled()
            || !isEnable
        ) {
            CoroutineScope(Dispatchers.Default).launch {
                if (!(eqAudioEffect.isEqEnabled() || eqAudioEffect.isBassEnabled()
                            || eqAudioEffect.isVirtualizerEnabled()
                            || isEnable)
                ) {
                    eqAudioEffect.closeEffects()
                } else {
                    eqAudioEffect.openEffects()
                }
                eqAudioEffect.getVolumeBoost().setEnabled(isEnable)
                withContext(
                    Dispatchers.Main
                ) {
                    selfVolumeBoostEnableUpdate()
                }
                sendBroadcast(
                    IntentFactory.actionIntent(this@MusicEffectService,
                        ACTION_WIDGET_VOLUME_BOOST_ENABLE
                    )
                )
            }
        }
    }

    /**
     * The preset widget refreshes only when widgetIds is set; the notification refreshes only
     * when refreshMainUi is true.
     */
    fun refreshWidgets(refreshMainUi: Boolean) {
        // Without widget ids from updateWidgetIds, the preset widget is not refreshed here.
        if (widgetPreset != null && widgetIds != null) {
            widgetPreset!!.refreshViews(applicationContext, widgetIds)
        }
        if (refreshMainUi) {
            refreshNotification() // 更新通知栏
        }
    }

    /**
     * 音量增强开启时重新应用一次
     */
    private fun refreshVolumeBoost() {
        if (eqAudioEffect.getVolumeBoost().isEnabled()) {
            AppLog.info("refreshVolumeBoost")
            // Writing true again re-applies the boost. This is reached from the song state
            // listener when playback becomes active.
            eqAudioEffect.getVolumeBoost().setEnabled(true)
        }
    }

    /**
     * Removes the notification before stopping, the same order as the close paths.
     */
    override fun onStopService() {
        cancelNotification()
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        // Setup runs in this order: database, stopped flag, effect object, song info, instance,
        // receiver, widgets. eqAudioEffect is assigned synchronously, so later calls find it
        // initialised. customBands, presetIndex and the saved switches are filled in later by the
        // coroutine below.
        EqualizerDatabase.ensureDatabase()
        AudioEffectStatus.setStopped(false)
        eqAudioEffect = EqAudioEffect(this, true)
        eqSongInfo = EqSongInfo(this, eqAudioEffect)
        instance = this
        registerControlReceiver()
        widget2x2 = Widget2x2.getInstance()
        widget4x2 = Widget4x2.getInstance()
        widgetPreset = WidgetPreset.getInstance()
        eqSongInfo.start()
        // Every index change from EqSongInfo restarts the effect session on a background thread.
        eqSongInfo.setIndexListener(
            object : EqSongInfo.IndexListener {
                override fun onIndexChanged(index: Int) {
                    CoroutineScope(Dispatchers.Default).launch {
                        eqAudioEffect.initSession()
                    }
                }
            }
        )

        // Only a transition to active triggers work: the volume boost is re-applied then.
        eqSongInfo.setStateListener(object : EqSongInfo.StateListener {
            override fun onStateChanged(isActive: Boolean) {
                CoroutineScope(Dispatchers.Default).launch {
                    if (isActive) {
                        refreshVolumeBoost()
                    }
                }
            }
        })
        mediaNotifier = MediaNotifier()
        // Restores the saved state off the main thread. showForeground at the end runs only after
        // all the restore steps.
        CoroutineScope(Dispatchers.Default).launch {
            val isBassEnabled: Boolean = AppSettings.getInstance(applicationContext).isBassEnabled()
            val isEqEnabled: Boolean =
                AppSettings.getInstance(applicationContext).isEqEnabled()
            val isVirtualizerEnabled: Boolean =
                AppSettings.getInstance(applicationContext).isVirtualizerEnabled()
            val isVolumeBoostEnabled: Boolean =
                ProgressStore.isVolumeBoostEnabled(applicationContext)
            // A static flag in the companion, so it is readable without the instance.
            vibrateEnabled = AppSettings.getInstance(applicationContext).isVibrateEnabled()

            // 初始化bands数据
            val bands: IntArray = EqPrefs.getCustomBands(this@MusicEffectService)
            customBands = IntArray(
                EqBands.bandCount()
            )
            System.arraycopy(
                bands,
                0,
                customBands!!,
                0,
                bands.size
            )
            // Strengths are capped at 1000; a stored 1200 becomes 1000. Nothing in this method
            // sets a lower bound.
            val mainUiBassBoost = min(
                EqPrefs.getBassStrength(
                    applicationContext
                ), 1000
            )
            val mainUiVirtualizer = min(
                EqPrefs.getVirtualizerStrength(
                    applicationContext
                ), 1000
            )
            presetIndex =
                EqPrefs.getPresetIndex(applicationContext)
            eqAudioEffect.setBassStrength(mainUiBassBoost)
            eqAudioEffect.setVirtualizerStrength(mainUiVirtualizer)

            eqAudioEffect.applySettings()
            // The equalizer list is loaded only when it is empty, because applyPresetBands and the
            // name loop index into it.
            if (ThemeManager.equalizers.size <= 0) {
                ThemeManager.loadEqualizers(this@MusicEffectService)
            }
            applyPresetBands(presetIndex) // 恢复音效
            val widgetUpdater = WidgetUpdater.getInstance()
            widgetUpdater.attach(this@MusicEffectService)

            // 预设名称
            for (i in presetNames.indices) {
                if (i == 0) {
                    if (EqPrefs.isCustomPreset(
                            applicationContext
                        )
                    ) {
                        presetNames[i] = resources.getString(
                            R.string.fenvaro_custom
                        ) // 自定义
                    } else if (ThemeManager.equalizerIndex >= 0 && ThemeManager.equalizerIndex < ThemeManager.equalizers.size) {
                        presetNames[i] =
                            ThemeManager.equalizers[ThemeManager.equalizerIndex].name
                    } else {
                        presetNames[i] = resources.getString(
                            R.string.fenvaro_custom
                        ) // 自定义
                    }
                } else if (i > 0 && i - 1 >= 0 && i - 1 < ThemeManager.equalizers.size) {
                    presetNames[i] =
                        ThemeManager.equalizers[i - 1].name
                }
            }
            mediaNotifier?.register(this@MusicEffectService, getSongInfoReceiver())

            // 恢复flag
            if (EqAudioEffect.volumeBoostFirst()) {
                // The volume boost is initialised from ProgressStore, before or after the other
                // three depending on volumeBoostFirst. Each setSelf call returns after launching
                // its own coroutine, and its guard skips enabling a switch that is already on.
                eqAudioEffect.getVolumeBoost().init(
                    isVolumeBoostEnabled,
                    ProgressStore.getVolumeBoostLevel(this@MusicEffectService),
                    0
                )
                setSelfEqEnable(isEqEnabled)
                setSelfBassEnable(isBassEnabled)
                setSelfVirtualizerEnable(isVirtualizerEnabled)
            } else {
                setSelfEqEnable(isEqEnabled)
                setSelfBassEnable(isBassEnabled)
                setSelfVirtualizerEnable(isVirtualizerEnabled)
                eqAudioEffect.getVolumeBoost().init(
                    isVolumeBoostEnabled,
                    ProgressStore.getVolumeBoostLevel(this@MusicEffectService),
                    0
                )
            }

            showForeground(this@MusicEffectService)
        }
    }

    override fun onDestroy() {
        // Saving and releasing run on a background coroutine, while the rest of onDestroy goes on
        // synchronously. The switches are written to settings before release, so they reflect the
        // state just before teardown.
        CoroutineScope(Dispatchers.Default).launch {
            AppSettings.getInstance(applicationContext)
                .setBassEnabled(eqAudioEffect.isBassEnabled())
            AppSettings.getInstance(applicationContext)
                .setEqEnabled(eqAudioEffect.isEqEnabled())
            AppSettings.getInstance(applicationContext)
                .setVirtualizerEnabled(eqAudioEffect.isVirtualizerEnabled())
            ProgressStore.setVolumeBoostEnabled(
                applicationContext,
                eqAudioEffect.getVolumeBoost().isEnabled()
            )
            EqPrefs.setTotalEnabled(
                applicationContext,
                isEffectEnabled()
            )

            eqAudioEffect.getVolumeBoost().release()
            eqAudioEffect.release()
            eqAudioEffect.closeEffects()
            eqAudioEffect.updateStates(false, false, false)
        }
        // Tells listeners the service is going away, then detaches the widget updater attached in
        // onCreate.
        sendBroadcast(IntentFactory.actionIntent(this, AppActions.getInstance(this).destroyAction()))
        val widgetUpdater = WidgetUpdater.getInstance()
        widgetUpdater.detach(this)

        if (mediaNotifier != null) {
            mediaNotifier!!.unregister(
                this,
                getSongInfoReceiver()
            )
        }
        // unregisterReceiver throws if the receiver was never registered, for example when
        // registration failed in onCreate. The catch keeps the remaining teardown running.
        try {
            eqSongInfo.release()
            unregisterReceiver(controlReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The instance is cleared before the widgets refresh, and the stopped flag is set,
        // reversing what onCreate did.
        instance = null
        if (widget2x2 != null) {
            widget2x2!!.refreshViews(this)
        }
        if (widget4x2 != null) {
            widget4x2!!.refreshViews(this)
        }
        AudioEffectStatus
            .setStopped(true)
        if (widgetPreset != null) {
            widgetPreset!!.refreshViews(applicationContext, widgetIds)
        }
        cancelNotification()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) { // 后台杀掉之后重新启动service时intent为null
            // A null intent with firstStart still set turns effects on. A later null intent falls
            // through and only refreshes the widgets.
            if (firstStart) {
                setEqEnabled(true)
            }
        }
        if (intent != null) {
            val action = intent.action
            if (AppActions.
                getInstance(this).
                switchAction() == action
            ) {
                if (firstStart) {
                    setEqEnabled(true)
                } else {
                    setEqEnabled(!isEffectEnabled())
                }
            } else if (ACTION_WIDGET_EQ_SWITCH == action) {
                if (firstStart) {
                        // On the first start, each widget switch turns its own effect on and the
                        // other three off. Later presses toggle that one effect and broadcast its
                        // enable action.
                        setEffectEnable(true, TYPE_EQ)
                        setEffectEnable(false, TYPE_BASS)
                        setEffectEnable(false, TYPE_VIRTUALIZER)
                        setEffectEnable(false, TYPE_VOLUME_BOOST)
                    } else {
                            setEffectEnable(!eqAudioEffect.isEqEnabled(), TYPE_EQ)
                            sendBroadcast(IntentFactory.actionIntent(this, ACTION_WIDGET_EQ_ENABLE))
                    }
            } else if (ACTION_WIDGET_BASS_SWITCH == action) {
                if (firstStart) {
                        setEffectEnable(false, TYPE_EQ)
                        setEffectEnable(true, TYPE_BASS)
                        setEffectEnable(false, TYPE_VIRTUALIZER)
                        setEffectEnable(false, TYPE_VOLUME_BOOST)
                    } else {
                            setEffectEnable(!isBassEnabled(), TYPE_BASS)
                            sendBroadcast(IntentFactory.actionIntent(this, ACTION_WIDGET_BASS_ENABLE))
                    }
            } else if (ACTION_WIDGET_VIRTUALIZER_SWITCH == action) {
                if (firstStart) {
                        setEffectEnable(false, TYPE_EQ)
                        setEffectEnable(false, TYPE_BASS)
                        setEffectEnable(true, TYPE_VIRTUALIZER)
                        setEffectEnable(false, TYPE_VOLUME_BOOST)
                    } else {
                            setEffectEnable(!eqAudioEffect.isVirtualizerEnabled(), TYPE_VIRTUALIZER)
                            sendBroadcast(IntentFactory.actionIntent(this, ACTION_WIDGET_VIRTUALIZER_ENABLE))
                    }
            } else if (ACTION_WIDGET_VOLUME_BOOST_SWITCH == action) {
                if (firstStart) {
                        setEffectEnable(false, TYPE_EQ)
                        setEffectEnable(false, TYPE_BASS)
                        setEffectEnable(false, TYPE_VIRTUALIZER)
                        setEffectEnable(true, TYPE_VOLUME_BOOST)
                    } else {
                            setEffectEnable(!isVolumeBoostEnabled(), TYPE_VOLUME_BOOST)
                            sendBroadcast(IntentFactory.actionIntent(
                                this,
                                ACTION_WIDGET_VOLUME_BOOST_ENABLE
                            ))
                    }
            } else if (ACTION_WIDGET_PICK_PRESET == action) {
                // The presets load on IO if they are missing. The intent is then handed to the
                // two-argument onStartCommand on the main thread, followed by a widget and
                // notification refresh.
                CoroutineScope(Dispatchers.IO).launch {
                    if (ThemeManager.equalizers.size <= 0) {
                            ThemeManager.loadEqualizers(this@MusicEffectService)
                    }
                    withContext(Dispatchers.Main) {
                        onStartCommand(this@MusicEffectService, intent)
                        if (widgetPreset != null) {
                            widgetPreset!!.refreshViews(applicationContext, widgetIds)
                        }
                        refreshWidgets(true)
                    }
                }
            } else if (AppActions.getInstance(this).closeAction() == action) { // 接收到关闭service的广播
                // Same stop sequence as the close branch of controlReceiver.
                prepareStop()
                cancelNotification()
                stopSelf()
            }
        }
        // Both desktop widgets are refreshed after every start command, whatever the action was.
        if (widget2x2 != null) {
            widget2x2!!.refreshViews(this)
        }
        if (widget4x2 != null) {
            widget4x2!!.refreshViews(this)
        }
        // Cleared after the first command, so later switch actions toggle the current state.
        firstStart = false
        // START_STICKY, so the system restarts the service with a null intent; that case is
        // handled at the top.
        return Service.START_STICKY
    }

    fun applyPreset(index: Int) {
        // Unlike applyPresetBands, this method saves the index, sets levels on a background
        // coroutine and refreshes the notification. Index 3 maps to equalizers[2]; index 0 maps to
        // the custom bands or the saved preset position.
        presetIndex = index
        val nowAmpValue = IntArray(EqBands.bandCount())
        var newPresetAmpValue = IntArray(EqBands.bandCount())
        if (index == 0) { // 自定义
            if (EqPrefs
                    .isCustomPreset(applicationContext)
            ) {
                newPresetAmpValue = EqPrefs.getCustomBands(
                    this
                )
            } else {
                val position: Int =
                    EqPrefs
                        .getPresetPosition(this)
                newPresetAmpValue =
                    if (position >= 0 && position < ThemeManager.equalizers.size)
                        ThemeManager.equalizers[position].values else
                            EqPrefs.getCustomBands(this)
            }
        } else {
            // A negative index is clamped to 0 and so picks equalizers[0]. An index past the list
            // leaves newPresetAmpValue all zeros, so every band is set to 0.
            val pos = max(index - 1, 0)
            if (pos >= 0 && pos < ThemeManager.equalizers.size) {
                newPresetAmpValue =
                    ThemeManager.equalizers[pos]
                        .values
            }
        }
        // Same length rule as customBands: the copy takes the source length, and unused trailing
        // bands stay 0.
        System.arraycopy(newPresetAmpValue, 0, nowAmpValue, 0, newPresetAmpValue.size)
        CoroutineScope(Dispatchers.Default).launch {
            eqAudioEffect.setBandLevels(nowAmpValue)
        }
        EqPrefs.setPresetIndex(
            applicationContext,
            index
        )
        if (widgetPreset != null) {
            widgetPreset!!.refreshViews(applicationContext, widgetIds)
        }
        refreshNotification()
    }

    override fun refreshNotification() {
        if (notifyAllowed) {
            // Uses the preset name from getPresetTitle as the title.
            updateNotification(getPresetTitle())
            notifyAllowed = true
        }
    }

    fun updateNotification(title: String) {
        AppLog.verbose("title=$title")
        val iconRes: Int
        // The icon comes from the current theme when any effect is on, with a fixed fallback if
        // the theme is null; otherwise it is the off drawable.
        if (isEffectEnabled()) {
            ThemeManager.lastThemeIndex = -1
            val skin = ThemeManager.theme
            iconRes = skin?.getIconRes() ?: R.mipmap.desktop_1and1_button02_on
        } else {
            iconRes = R.drawable.off
        }
        var contentIntent: PendingIntent? = null
        // If building the PendingIntent fails, the error is logged and contentIntent stays null.
        try {
            contentIntent = IntentFactory.pendingIntent(
                this,
                IntentFactory.activityIntent(
                    this,
                    MainActivity::class.java
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var titleBak = title
        // With EQ off, the title becomes the "off" string whatever preset name was passed in.
        if (!isEqEnabled2()) {
            titleBak = resources.getString(R.string.fenvaro_capital_off) // 关
        }
        var bass: Any? = null
        if (isBassEnabled()) {
            // Integer division shows the strength in tens, so 750 and 755 both display as 75.
            bass = eqAudioEffect.getBassStrength() / 10
        } else {
            bass = resources.getString(R.string.fenvaro_capital_off) // 关
        }
        var virtualizer: Any? = null
        if (isVirtualizerEnabled()) {
            virtualizer = eqAudioEffect.getVirtualizerStrength() / 10
        } else {
            virtualizer = resources.getString(R.string.fenvaro_capital_off) // 关
        }
        updateNotification(
            titleBak,
            bass,
            virtualizer,
            iconRes,
            contentIntent
        )
    }

    fun cancelNotification() {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager != null) {
            try {
                // Notification id 1 is cancelled, then stopForeground(true) takes the service out
                // of the foreground and removes its notification.
                notificationManager.cancel(1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        stopForeground(true)
    }

    /**
     * The names are rebuilt on every call; slots past the preset list keep no name. A presetIndex
     * outside 0..15 falls back to slot 0, and a null name gives "".
     */
    fun getPresetTitle(): String {
        for (i in presetNames.indices) {
            if (i == 0) {
                AppLog.trace()

                if (EqPrefs.isCustomPreset(
                        applicationContext
                    )
                ) {
                    presetNames[i] = resources.getString(
                        R.string.fenvaro_custom
                    ) // 自定义
                } else if (ThemeManager.equalizerIndex >= 0 && ThemeManager.equalizerIndex < ThemeManager.equalizers.size) {
                    presetNames[i] =
                        ThemeManager.equalizers[ThemeManager.equalizerIndex].name
                } else {
                    presetNames[i] = resources.getString(
                        R.string.fenvaro_custom
                    ) // 自定义
                }
            } else if (i - 1 < ThemeManager.equalizers.size) {
                presetNames[i] =
                    ThemeManager.equalizers[i - 1].name
            }
        }
        // Slot 0 is the fallback for an out-of-range presetIndex; for example, presetIndex 20
        // shows slot 0's name.
        var titleBak = presetNames[0]
        if (presetIndex >= 0 && presetIndex < presetNames.size) {
            titleBak = presetNames[presetIndex]
        }
        return if (titleBak != null) {
            titleBak
        } else {
            ""
        }
    }

    fun applyPresetBands(index: Int) {
        // Runs synchronously on the caller's thread without saving the index or refreshing the
        // notification. The index mapping is the same as in applyPreset. onCreate and the -3
        // branch call it from background coroutines.
        presetIndex = index
        val nowAmpValue = IntArray(EqBands.bandCount())
        var newPresetAmpValue = IntArray(EqBands.bandCount())
        if (index == 0) {  // 自定义
            if (EqPrefs.isCustomPreset(
                    applicationContext
                )
            ) {
                newPresetAmpValue = EqPrefs.getCustomBands(
                    this
                )
            } else {
                val position =
                    EqPrefs.getPresetPosition(
                        this
                    )
                newPresetAmpValue =
                    if (position >= 0 && position < ThemeManager.equalizers.size) ThemeManager.equalizers[position].values
                    else
                        EqPrefs.getCustomBands(
                            this
                        )
            }
        } else {
            val pos = max(index - 1, 0)
            if (pos >= 0 && pos < ThemeManager.equalizers.size) {
                newPresetAmpValue =
                    ThemeManager.equalizers[pos].values
            }
        }
        System.arraycopy(newPresetAmpValue, 0, nowAmpValue, 0, newPresetAmpValue.size)
        eqAudioEffect.setBandLevels(nowAmpValue)
        if (widgetPreset != null) {
            widgetPreset!!.refreshViews(applicationContext, widgetIds)
        }
    }

    /**
     * 注册widget刷新、退出和开关控制的广播
     */
    fun registerControlReceiver() {
        // The six actions match the branches in controlReceiver one for one.
        val filter = IntentFilter()
        filter.addAction(Widget2x2.REFRESH_ACTION)
        filter.addAction(Widget4x2.REFRESH_ACTION)
        filter.addAction(ACTION_HOMEACTIVITY_EXIT)
        filter.addAction("com.kuxun.equalizer.or.musicplayer.close.eq.service")
        filter.addAction(AppActions.getInstance(this).switchAction())
        filter.addAction(AppActions.getInstance(this).closeAction())
        try {
            // A registration failure is only logged, and the service keeps running without control
            // broadcasts.
            // From 33 the export flag is required; another player's close action comes from outside.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(controlReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(controlReceiver, filter)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getSmallIconRes(): Int {
        return R.drawable.ic_notification_small
    }

    fun notifyWidgetUpdate() {
        // Passes the combined state from isEffectEnabled to the widget updater.
        WidgetUpdater
            .getInstance()
            .update(
                this,
                isEffectEnabled()
            )
    }

    override fun isMasterService(): Boolean {
        // This service reports itself as the slave side. The master hooks below are empty.
        return false
    }

    override fun getBinder(): IBinder {
        return binder
    }

    override fun onMasterTypeChanged(masterType: MasterType) {}
    override fun onReleaseMasterAudioEffect() {}
    override fun onReleaseSlaveAudioEffect() {
        // notifyAllowed is false only during the release steps. The main-thread refresh and the
        // state broadcast both come after it is restored, and totalEnable is read after the
        // release.
        CoroutineScope(Dispatchers.Default).launch {
            notifyAllowed = false
            eqAudioEffect.setEnabled(false)
            eqAudioEffect.closeEffects()
            eqAudioEffect.getVolumeBoost().release()
            notifyAllowed = true
            withContext(Dispatchers.Main) {
                refreshNotification()
            }
            val isTotalEnable = isEffectEnabled()
            sendBroadcast(
                IntentFactory.actionIntent(
                    this@MusicEffectService,
                    AppActions
                        .getInstance(this@MusicEffectService)
                        .stateChangeAction()
                ).putExtra(
                    "totalEnable",
                    isTotalEnable
                )
            )
        }
    }
    fun getSongInfoReceiver(): BroadcastReceiver? {
        return eqSongInfo.getReceiver()
    }

    fun isFirstStart() = firstStart

    fun isTotalEnabled(): Boolean {
        return isEffectEnabled()
    }

    fun isEffectEnabled(): Boolean {
        // True if hasActiveEffect reports EQ, bass or virtualizer, or else if the volume boost is
        // on. For example, all three off with the boost on still counts as enabled.
        return if (!eqAudioEffect.hasActiveEffect()) eqAudioEffect.getVolumeBoost().isEnabled() else true
    }

    fun isBassEnabled(): Boolean = eqAudioEffect.isBassEnabled()

    fun isEqEnabled2(): Boolean = eqAudioEffect.isEqEnabled()


    fun isVirtualizerEnabled(): Boolean = eqAudioEffect.isVirtualizerEnabled()

    fun isVolumeBoostEnabled(): Boolean = eqAudioEffect.getVolumeBoost().isEnabled()

    /**
     * The inherited property reads the live EQ switch through isEqEnabled2.
     */
    override val isEqEnabled: Boolean
        get() = isEqEnabled2()

    override fun onNightModeChanged() {
        refreshNotification()
    }

    /** The preset widget and the notification. */
    override fun refresh() {
        refreshWidgets(true)
    }


    /**
     * The binder holds the service weakly. When the service is gone, each call does nothing or
     * returns a default: 0, false, "unknow" or null.
     */
    class ServiceBinder(service: MusicEffectService) : AudioEffectService.Stub() {
        private var service: WeakReference<MusicEffectService>? = null
        fun refreshWidgets(refreshMainUi: Boolean) {
            service?.get()?.refreshWidgets(refreshMainUi)
        }

        override fun setVirtualizerEnabled(enable: Boolean)  {
            val musicService : MusicEffectService? = service?.get()
            musicService?.setEffectEnable(enable, TYPE_VIRTUALIZER)

        }

        override fun setEqualizerPreset(index: Int) {
            service?.get()?.applyPreset(index)
        }

        override fun getEqualizerPreset(): Int {
            val musicService = service?.get() ?: return 0
            return musicService.presetIndex
        }

        /**
         * Stores the index only; the bands do not change until a preset is applied.
         */
        override fun setPresetIndex(index: Int) {
            val musicService = service?.get()
            if (musicService != null) {
                musicService.presetIndex = index
            }
        }

        override fun getCustomValues(): String? {
            // Arrays.toString gives "[a, b, ...]", or "null" when customBands has not been filled
            // yet.
            val customBands = service?.get()?.customBands
            return Arrays.toString(customBands)
        }

        override fun isEffectActive(): Boolean {
            val musicService = service?.get() ?: return false
            return musicService.isEffectEnabled()
        }

        override fun getTrackName(): String? {
            val musicService = service?.get()
            // A missing service or a null track both give "unknow".
            var track: String? = musicService?.eqSongInfo?.getTrack()
            if (track == null) {
                track = "unknow"
            }
            return track
        }

        override fun getArtistName(): String? {
            val musicService = service?.get()
            var artist: String? = musicService?.eqSongInfo?.getArtist()
            if (artist == null) {
                artist = "unknow"
            }
            return artist
        }

        fun refreshNotification() {
            service?.get()?.refreshNotification()
        }

        override fun isBassBoostEnabled(): Boolean {
            val musicService = service?.get() ?: return false
            return musicService.eqAudioEffect.isBassEnabled()
        }

        fun switchVolumeBoost(enabled: Boolean) {
            service?.get()?.setEffectEnable(enabled, TYPE_VOLUME_BOOST)
        }

        override fun isVirtualizerEnabled(): Boolean {
            val musicService = service?.get() ?: return false
            return musicService.eqAudioEffect.isVirtualizerEnabled()
        }

        override fun setEqualizerEnabled(enable: Boolean) {
            service?.get()?.setEffectEnable(enable, TYPE_EQ)
        }

        override fun setBassBoostEnabled(enabled: Boolean) {
            val musicService : MusicEffectService? = service?.get()
            musicService?.setEffectEnable(enabled, TYPE_BASS)

        }

        override fun isLoudnessEnabled(): Boolean {
            val musicService = service?.get() ?: return false
            return musicService.isVolumeBoostEnabled()
        }

        override fun setLoudnessEnabled(enabled: Boolean) {
            val musicService : MusicEffectService? = service?.get()
            musicService?.setEffectEnable(enabled, TYPE_VOLUME_BOOST)

        }

        override fun isEqualizerEnabled(): Boolean {
            val musicService = service?.get() ?: return false
            return musicService.eqAudioEffect.isEqEnabled()
        }

        override fun setProfileName(newTitle: String) {
            service?.get()?.updateNotification(newTitle)
        }

        override fun setBandLevel(index: Int, progress: Int) {
            // setBandLevel, setLoudnessGain, setVirtualizerStrength and setBassBoostStrength throw
            // on the main thread, so callers must use a binder or background thread.
            checkNotMainThread()
            val musicService: MusicEffectService = service?.get() ?: return
            // Indices at or past the current band count are ignored.
            if (index < musicService.eqAudioEffect.getBandLevels().size) {
                musicService.eqAudioEffect.setBandLevel(index, progress)
            }
        }

        override fun setLoudnessGain(progress: Int) {
            checkNotMainThread()
            val musicService: MusicEffectService = service?.get() ?: return
            musicService.eqAudioEffect.getVolumeBoost()?.setLevel(progress)
        }

        override fun setVirtualizerStrength(progress: Int) {
            checkNotMainThread()
            val musicService: MusicEffectService = service?.get() ?: return
            // The dial is scaled by 10, so progress 50 becomes level 500; the same applies to bass
            // below.
            musicService.eqAudioEffect.setVirtualizerLevel(progress * 10)
        }

        override fun setBassBoostStrength(progress: Int) {
            checkNotMainThread()
            val musicService: MusicEffectService = service?.get() ?: return
            musicService.eqAudioEffect.setBassLevel(progress * 10)
        }

        // The virtualizer page sends its dial through the reverb preset.
        override fun setReverbPreset(preset: Int) {
            // Forwarded to setVirtualizerStrength, so it shares the main-thread check and the
            // times-ten scaling.
            setVirtualizerStrength(preset)
        }

        // The loudness switch.
        override fun setReverbEnabled(enabled: Boolean) {
            setLoudnessEnabled(enabled)
        }

        /**
         * Spatial on or off is the virtualizer switch.
         */
        override fun setSpatialEnabled(enabled: Boolean) {
            setVirtualizerEnabled(enabled)
        }

        override fun releaseEffects() {
            service?.get()?.onReleaseSlaveAudioEffect()
        }

        override fun getCurrentPresetName(): String? {
            return service?.get()?.getPresetTitle()
        }

        override fun refresh() {
            service?.get()?.refresh()
        }

        private fun checkNotMainThread() {
            // Compares the calling thread with the main looper's thread.
            if (Thread.currentThread() == Looper.getMainLooper().thread) {
                throw RuntimeException("Do not call from the main thread")
            }
        }

        /**
         * The weak reference is set once here and never replaced.
         */
        init {
            this.service = WeakReference(service)
        }
    }

    companion object {
        /**
         * These values, plus -1 and -3, are the types onEffectEnableChanged dispatches on.
         */
        const val TYPE_EQ = 99
        const val TYPE_BASS = 97
        const val TYPE_VIRTUALIZER = 95
        const val TYPE_VOLUME_BOOST = 93
        const val ACTION_EQUALIZER_STATUS = "sound.effect.bass.booster.equalizer.virtualizer.visualizerequalizer_status_change"
        const val ACTION_BASS_BOOST_STATUS = "sound.effect.bass.booster.equalizer.virtualizer.visualizerbass_boost_status_change"
        const val ACTION_VIRTUALIZER_STATUS = "sound.effect.bass.booster.equalizer.virtualizer.visualizervirtualizer_status_change"
        val ACTION_WIDGET_EQ_SWITCH = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_EQUALIZER_SWITCH_ACTION"
        val ACTION_WIDGET_BASS_SWITCH = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_BASS_SWITCH_ACTION"
        val ACTION_WIDGET_VIRTUALIZER_SWITCH = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_VIRTUALIZER_SWITCH_ACTION"
        val ACTION_WIDGET_VOLUME_BOOST_SWITCH = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_VOLUME_BOOST_ACTION"
        val ACTION_EQUALIZER_ENABLE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerEQUALIZER_ENABLE_ACTION"
        val ACTION_WIDGET_EQ_ENABLE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_EQUALIZER_ENABLE_ACTION"
        val ACTION_WIDGET_BASS_ENABLE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_BASSBOOST_ENABLE_ACTION"
        val ACTION_WIDGET_VIRTUALIZER_ENABLE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_VIRTUALIZER_ENABLE_ACTION"
        val ACTION_WIDGET_VOLUME_BOOST_ENABLE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerWIDGET_VOLUME_BOOST_ENABLE_ACTION"
        val ACTION_HOMEACTIVITY_EXIT = "sound.effect.bass.booster.equalizer.virtualizer.visualizerHOMEACTIVITY_EXIT_ACTION"
        const val ACTION_WIDGET_PICK_PRESET = "sound.effect.bass.booster.equalizer.virtualizer.visualizerwidget_pick_preset_action"
        const val ACTION_PRESET_CHANGE = "sound.effect.bass.booster.equalizer.virtualizer.visualizerpreset_change_action"
        const val ACTION_EQ_NOTI_CUSTOM_EQ_FRAGMENT =
            "sound.effect.bass.booster.equalizer.virtualizer.visualizerequalizer_noti_custom_eq_fragment"

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
         */
        var instance: MusicEffectService? = null
        @JvmField
        var vibrateEnabled = true
        /**
         * Set by updateWidgetIds and passed to WidgetPreset.refreshViews; preset widget refreshes
         * are skipped while it is null.
         */
        var widgetIds: IntArray? = null

        /** widgetIds holds the preset widget's ids, which WidgetPreset.refreshViews takes. */
        fun updateWidgetIds(appWidgetIds: IntArray) {
            widgetIds = appWidgetIds
        }

        /**
         * Returns widgetIds exactly as updateWidgetIds stored them.
         */
        fun defaultBands(): IntArray? = widgetIds

        /** The actions the service sends and registers, under the names MainActivity and the widgets use. */
        fun actionEqChanged(): String = ACTION_WIDGET_EQ_ENABLE
        fun actionBassChanged(): String = ACTION_WIDGET_BASS_ENABLE
        fun actionVirtualizerChanged(): String = ACTION_WIDGET_VIRTUALIZER_ENABLE
        fun actionLoudnessChanged(): String = ACTION_WIDGET_VOLUME_BOOST_ENABLE
        fun actionEqVisibility(): String = ACTION_EQUALIZER_ENABLE
        fun actionActivityDestroyed(): String = ACTION_HOMEACTIVITY_EXIT

        /**
         * The four switch actions that onStartCommand handles.
         */
        val eqAction: String
            get() = ACTION_WIDGET_EQ_SWITCH
        val bassBoostAction: String
            get() = ACTION_WIDGET_BASS_SWITCH
        val virtualizerAction: String
            get() = ACTION_WIDGET_VIRTUALIZER_SWITCH
        val volumeBoostAction: String
            get() = ACTION_WIDGET_VOLUME_BOOST_SWITCH
    }
}
