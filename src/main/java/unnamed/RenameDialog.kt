/*
 * Puts the current name in the field and wires two buttons to the EqDialog listener. OK hands over
 * the entered name for a rename, and Delete asks for deletion. Each passes a result callback built
 * with the message to show on failure.
 */
package unnamed

import android.view.View
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/** Renames or deletes a user preset. */
class RenameDialog(activity: MainActivity, oldName: String) :
    EqDialog(activity, R.layout.dialog_eq_rename, R.string.eq_rename_title) {
    init {
        nameEdit.setText(oldName)
        findViewById<View>(R.id.eqDialogOk)?.setOnClickListener {
            // A null name ends the click here, so the listener is not called and the dialog is
            // left as it is.
            val name = enteredName() ?: return@setOnClickListener
            dialogListener?.onRename(name, resultCallback(R.string.eq_name_failed))
        }
        findViewById<View>(R.id.eqDialogDelete)?.setOnClickListener {
            dialogListener?.onDelete(resultCallback(R.string.eq_delete_failed))
        }
    }
}
