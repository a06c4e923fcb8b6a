/*
 * Checks a required phone field and sets its flag in the adapter's errors map under the item's
 * key. It then stores the trimmed number in submitData and calls handleContentIsFilled.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.view.View
import android.widget.EditText
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.jvm.internal.Ref

internal class CompletePhoneSubmitOne(private val value : Ref.ObjectRef<CompleteInfoItem>, private val phone : EditText?, private val adapter: CompleteInfoAdapter, private val phoneInput : View, private val errorTipsView: ErrorTipsView) : ()->Unit{
    override fun invoke() {
        // Only empty text fails; spaces alone pass, although the stored value is trimmed.
        if (value.element!!.isRequired && phone!!.text.isEmpty()) {
            adapter.showError(phoneInput, errorTipsView, value.element!!.error_info)
            adapter.errors.put(value.element!!.key, true)
        } else {
            adapter.errors.put(value.element!!.key, false)
        }
        adapter.submitData.put(value.element!!.key , phone!!.text.trim().toString())
        adapter.handleContentIsFilled()
    }
}
