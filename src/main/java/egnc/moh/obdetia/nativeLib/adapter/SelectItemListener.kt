/*
 * When an option is picked, shows the label of the entry at that index of the item's list and
 * clears any error shown on the select view.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.TextView
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView

internal class SelectItemListener(private val select : TextView, private val infoItem : CompleteInfoItem,private val adapter: CompleteInfoAdapter, private val errorTipsView: ErrorTipsView) : (Int)->Unit{
    override fun invoke(index: Int) {
        select.text = (infoItem.item[index] as CompleteInfoItem).label
        adapter.hideError(select, errorTipsView)
    }

}
