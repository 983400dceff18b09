/*
 * OK reads the entered name and passes it to the listener's onSave, with a callback that carries
 * the failure message. A null name ends the click, and nothing is saved.
 */
package unnamed

import android.view.View
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/** Asks for a name and saves the current bands as a user preset. */
class SaveDialog(activity: MainActivity) : EqDialog(activity, R.layout.dialog_eq_save, R.string.eq_save_title) {
    init {
        findViewById<View>(R.id.eqDialogOk)?.setOnClickListener {
            val name = enteredName() ?: return@setOnClickListener
            dialogListener?.onSave(name, resultCallback(R.string.eq_name_failed))
        }
    }
}
