/*
 * Shows a list of auth entries in a RecyclerView, drawing each as a MethodSelectedView with a
 * title, a description and a disabled state. The caller fills the list through setData, which
 * replaces every entry and redraws all rows. A tap on a row sends its position back through the
 * constructor callback, and the caller finds the entry from that position.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils

import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.AuthEntryBean
import egnc.moh.obdetia.nativeLib.view.MethodSelectedView

@SuppressLint("NotifyDataSetChanged")
class AuthEntryAdapter(private val onItemClick: (position: Int) -> Unit) :
    RecyclerView.Adapter<AuthEntryAdapter.ViewHolder>() {
    /**
     * setData copies entries in here, so later changes to the caller's list don't show until
     * setData runs again.
     */
    private val items = ArrayList<AuthEntryBean>()

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val itemSelectView: MethodSelectedView =
            itemView.findViewById(R.id.auth_entry_selected_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_auth_entry, parent, false)
        )

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemSelectView.apply {
            setTitle(items[position].certifyTitle)
            setContent(items[position].certifyDesc)
            setDisable(
                when (items[position].certifyType) {
                    // These methods also need a URL to be selectable
                    "digital_id", "nam" -> {
                        // For example, a "nam" entry not marked disabled but with a null or empty
                        // url is still shown disabled.
                        items[position].disabled || TextUtils.isEmpty(items[position].url)
                    }
                    else -> items[position].disabled
                }
            )
            layoutParams.apply {
                val marginBottom = SizeUtils.dp2px(-12f)
                // Negative margins make rows overlap: the first row is pulled up 6dp and each
                // later row 16dp.
                val marginTop = when (position) {
                    (0) -> SizeUtils.dp2px(-6f)
                    else -> SizeUtils.dp2px(-16f)
                }
                (this as? FrameLayout.LayoutParams)?.apply {
                    topMargin = marginTop
                    bottomMargin = marginBottom
                }
                // Setting layoutParams again makes the view use the changed margins.
                layoutParams = this
            }
            setOnClickEvent {
                // The callback gets the position from bind time; it stays right because setData
                // rebinds every row.
                onItemClick.invoke(position)
            }
        }
    }

    fun setData(mAuthEntryList: List<AuthEntryBean>) {
        items.clear()
        items.addAll(mAuthEntryList)
        notifyDataSetChanged()
    }
}
