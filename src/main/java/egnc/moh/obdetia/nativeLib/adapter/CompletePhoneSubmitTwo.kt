/*
 * Follows the same flow as the first phone check: it flags a required, empty number, saves the
 * trimmed text under the item's key and then calls handleContentIsFilled.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.view.View
import android.widget.EditText
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.jvm.internal.Ref

internal class CompletePhoneSubmitTwo(private val value : Ref.ObjectRef<CompleteInfoItem>, private val phone : EditText?, private val adapter: CompleteInfoAdapter, private val phoneInput : View, private val errorTipsView: ErrorTipsView) : ()->Unit{
    override fun invoke() {
        if (value.element!!.isRequired && phone!!.text.isEmpty()) {
            // The error is drawn on the phoneInput view, not on the EditText itself.
            adapter.showError(phoneInput, errorTipsView, value.element!!.error_info)
            adapter.errors.put(value.element!!.key, true)
        } else {
            adapter.errors.put(value.element!!.key, false)
        }
        adapter.submitData.put(value.element!!.key , phone!!.text.trim().toString())
        adapter.handleContentIsFilled()
    }
}
