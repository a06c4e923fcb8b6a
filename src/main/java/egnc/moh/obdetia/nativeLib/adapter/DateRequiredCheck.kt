/*
 * Sets the date item's error flag, and shows the error, only when the item is required and the
 * date text is empty; otherwise the flag is false. Unlike the other checks, it writes nothing to
 * submitData.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.TextView
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.jvm.internal.Ref

internal class DateRequiredCheck(private val value : Ref.ObjectRef<CompleteInfoItem>, private val tvDate : TextView?,
                                 private val adapter: CompleteInfoAdapter, private val errorTipsView: ErrorTipsView) : ()->Unit{
    override fun invoke() {
        if (value.element!!.isRequired) {
            if (tvDate!!.text.isEmpty()) {
                adapter.showError(tvDate, errorTipsView, value.element!!.error_info)
                adapter.errors.put(value.element!!.key, true)
                return
            }
        }
        adapter.errors.put(value.element!!.key, false)
    }
}
