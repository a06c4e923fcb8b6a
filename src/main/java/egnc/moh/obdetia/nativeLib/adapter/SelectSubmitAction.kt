/*
 * Flags the select field in errors when it is required but shows no text. It then stores its
 * trimmed text under the item's key and calls handleContentIsFilled.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.TextView
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.jvm.internal.Ref

internal class SelectSubmitAction(private val value : Ref.ObjectRef<CompleteInfoItem>, private val select : TextView?, private val adapter: CompleteInfoAdapter, private val errorTipsView: ErrorTipsView) : ()->Unit{
    override fun invoke() {
        if (value.element!!.isRequired && select!!.text.isEmpty()) {
            adapter.showError(select, errorTipsView, value.element!!.error_info)
            adapter.errors.put(value.element!!.key, true)
        } else {
            adapter.errors.put(value.element!!.key, false)
        }
        // When the item is not required, a null select stores an empty string.
        adapter.submitData.put(value.element!!.key , select?.text?.trim()?.toString() ?: "")
        adapter.handleContentIsFilled()
    }
}
