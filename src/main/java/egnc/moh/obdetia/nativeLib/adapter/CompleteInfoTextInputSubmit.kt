package egnc.moh.obdetia.nativeLib.adapter

import android.widget.EditText
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.jvm.internal.Ref

internal class CompleteInfoTextInputSubmit(private val value : Ref.ObjectRef<CompleteInfoItem>, private val input : EditText?, private val adapter: CompleteInfoAdapter, private val errorTipsView: ErrorTipsView, private val cit : CompleteInfoItem) : ()->Unit{
    override fun invoke() {
        // Required is read from value.element, while the key and error text come from cit. The
        // empty check ignores surrounding whitespace, so spaces alone do not pass it.
        if (value.element!!.isRequired && input!!.text.isBlank()) {
            adapter.showError(input, errorTipsView, cit.error_info)
            adapter.errors.put(cit.key, true)
        } else {
            adapter.errors.put(cit.key, false)
        }
        // the value is submitted even when the required check failed
        adapter.submitData.put(cit.key, adapter.formatInput(input!!.text.trim().toString()))
    }
}
