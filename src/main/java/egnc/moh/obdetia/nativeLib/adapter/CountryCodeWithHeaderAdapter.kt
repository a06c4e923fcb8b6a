/*
 * Holds country rows for a list grouped by letter, and builds each row view in code. addAll
 * appends rows. onBindViewHolder fills the name from index 0 and the end text from the mode and
 * the selection. getHeaderText and getHeaderId give each row's group key, which
 * StickyRecyclerHeadersDecoration compares between neighbours to place headers. Clicks report the
 * row's current adapter position to the listener.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import egnc.moh.obdetia.nativeLib.activities.CountryCodeActivity
import java.util.Locale

/**
 * The country rows [displayName, shortName, regionCode, code], grouped under the first letter of
 * the name. In country-code mode a row shows "+regionCode", in region mode a tick on the
 * selected row.
 */
class CountryCodeWithHeaderAdapter : RecyclerView.Adapter<CountryCodeWithHeaderAdapter.CountryHolder>() {
    /**
     * Each row is an untyped list. This adapter reads only index 0 (the shown name) and index 2
     * (shown after "+").
     */
    private val items = ArrayList<ArrayList<Any>>()
    /**
     * -1 means no row is ticked. The setter does not refresh the list, so the caller must notify
     * after changing it.
     */
    private var mSelectItem = -1
    /**
     * Changing the mode through setMCountryType does not rebind the rows already shown.
     */
    private var mCountryType = CountryCodeActivity.TYPE_COUNTRY_CODE
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setMSelectItem(position: Int) {
        mSelectItem = position
    }

    fun getMSelectItem(): Int = mSelectItem

    fun setMCountryType(type: String) {
        mCountryType = type
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun addAll(list: ArrayList<ArrayList<Any>>?) {
        // A null list is ignored. Rows are appended, not replaced: with 10 rows already held and 5
        // added, positions 10 to 14 are reported as inserted.
        list ?: return
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /**
     * The group letter of a row: the upper-cased first letter of its name.
     */
    fun getHeaderText(position: Int): String =
        items[position][0].toString().take(1).uppercase(Locale.getDefault())

    /**
     * The id is the letter's character code, so "A" gives 65 for every A row. An empty name gives
     * -1. Rows sharing a letter get headers as one group only if they sit next to each other.
     */
    fun getHeaderId(position: Int): Long = getHeaderText(position).firstOrNull()?.code?.toLong() ?: -1L

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Rows have a fixed 48dp height.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(48f))
            setPadding(SizeUtils.dp2px(16f), 0, SizeUtils.dp2px(32f), 0)
        }
        val name = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.parseColor("#FF3C3E41"))
        }
        val end = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(Color.parseColor("#FF18BAB5"))
        }
        // Zero width with weight 1 lets the name take all the remaining space and pushes the end
        // text to the right edge.
        row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(end, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return CountryHolder(row, name, end)
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        val item = items[position]
        holder.name.text = item[0].toString()
        // Region mode shows a tick only on the selected position, and an empty end text on every
        // other row.
        holder.end.text = if (mCountryType == CountryCodeActivity.TYPE_COUNTRY_REGION) {
            if (position == mSelectItem) "\u2713" else ""
        } else {
            "+" + item[2].toString()
        }
        holder.itemView.setOnClickListener {
            // The position is read at click time, not bind time, so rows inserted since binding do
            // not report a stale index. NO_POSITION, for a row being removed, reports nothing.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(current)
        }
    }

    class CountryHolder(row: LinearLayout, val name: TextView, val end: TextView) : RecyclerView.ViewHolder(row)
}
