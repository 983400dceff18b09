/*
 * Builds a titled dialog from the subclass's layout and wires its cancel button. A subclass reads
 * the name with enteredName, passes it to the Listener, and hands over a resultCallback that
 * closes the dialog or keeps it open. Errors appear as short toasts.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/**
 * Base of the save and rename dialogs of the custom EQ screen: a name field and buttons whose
 * actions go to the Listener. A Callback answer of true closes the dialog.
 */
abstract class EqDialog(context: Context, layoutRes: Int, titleRes: Int) : AppCompatDialog(context) {
    fun interface Callback {
        fun onResult(success: Boolean)
    }

    interface Listener {
        /**
         * Default no-op bodies let each dialog implement only the action it triggers.
         */
        fun onDelete(callBack: Callback) {}
        fun onRename(newName: String, callBack: Callback) {}
        fun onSave(eqName: String, callBack: Callback) {}
    }

    protected var dialogListener: Listener? = null
    protected val nameEdit: EditText

    init {
        setContentView(layoutRes)
        setTitle(titleRes)
        // The !! throws NullPointerException when a layout lacks eqNameEdit, so every layout
        // passed in must contain that field.
        nameEdit = findViewById(R.id.eqNameEdit)!!
        // The cancel button is optional; a layout without it simply has no cancel action.
        findViewById<View>(R.id.eqDialogCancel)
            ?.setOnClickListener { dismiss() }
    }

    fun setListener(listener: Listener) {
        dialogListener = listener
    }

    fun showDialog() {
        show()
    }

    /** The trimmed name, or null after showing the empty-name message. */
    protected fun enteredName(): String? {
        val name = nameEdit.text.toString().trim()
        if (name.isEmpty()) {
            message(R.string.eq_name_empty)
            return null
        }
        return name
    }

    /** A callback that closes the dialog on success and shows failRes otherwise. */
    protected fun resultCallback(failRes: Int) = Callback { success ->
        if (success) dismiss() else message(failRes)
    }

    protected fun message(res: Int) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
    }
}
