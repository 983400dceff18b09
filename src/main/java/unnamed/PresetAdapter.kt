package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/**
 * The preset list of the custom EQ screen, one row per entry of ThemeManager.equalizers.
 */
class PresetAdapter : RecyclerView.Adapter<PresetAdapter.Holder>() {
    interface Listener {
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
        fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.presetIcon)
        val name: TextView = view.findViewById(R.id.presetName)
        val dragHandle: View = view.findViewById(R.id.presetDrag)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        ColorSchemeBuilder.current?.let { recyclerView.setBackgroundColor(it.background) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(parent.context).inflate(R.layout.eq_preset_item, parent, false))
        holder.itemView.setOnClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) listener?.onItemClick(position)
        }
        holder.itemView.setOnLongClickListener {
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) listener?.onItemLongClick(position)
            true
        }
        holder.dragHandle.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) listener?.onStartDrag(holder)
            false
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val preset = ThemeManager.equalizers[position]
        holder.icon.setImageResource(iconFor(preset.type))
        holder.name.text = preset.name
        ColorSchemeBuilder.current?.let { holder.name.setTextColor(it.textColor) }
    }

    override fun getItemCount(): Int = ThemeManager.equalizers.size

    companion object {
        /** The icon of a preset type; 14 (user preset) is the custom icon. */
        @JvmStatic
        fun iconFor(type: Int): Int = EqualizerFragment.iconAt(type)
    }
}
