package egnc.moh.obdetia.login.activities

import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import egnc.moh.obdetia.nativeLib.R

/**
 * The identity-type choices of the register page, one name a row.
 */
class TypeListAdapter(data: MutableList<String>, @LayoutRes layout: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(layout, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tv_content, item)
    }
}
