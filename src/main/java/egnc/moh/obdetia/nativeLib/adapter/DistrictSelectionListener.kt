/*
 * Handles a district pick by looking up that option, refilling the countries picker with its
 * children, showing its name and resetting the country text when the district changed. The last
 * picked index is kept in districtsIndex for that comparison.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.TextView
import com.bigkoo.pickerview.view.OptionsPickerView
import egnc.moh.obdetia.nativeLib.model.DependOptions
import kotlin.jvm.internal.Ref

internal class DistrictSelectionListener(private val op : Ref.ObjectRef<DependOptions>, private val adapter: CompleteInfoAdapter, private val districtsInput : TextView, private val districtsIndex : Ref.IntRef, private val countriesInput : TextView,private val children : Ref.ObjectRef<MutableList<DependOptions.DependChildren>>) : (Int)->Unit{
    override fun invoke(element : Int) {
        // A null options list or a null entry leaves everything unchanged.
        op.element = adapter.options?.get(element)
        op.element?.let {
            // refill the countries picker with the chosen district's children
            val countriesPicker = adapter.optionPickerPool.get("countries") as OptionsPickerView<DependOptions.DependChildren>?
            if (null != countriesPicker) {
                children.element = it.children
                countriesPicker.setPicker(children.element)
            }
            districtsInput.text = it.name
            // a different district resets the country to its first entry
            if (element != districtsIndex.element) {
                // This expects the chosen district to have at least one child.
                countriesInput.text = it.children[0].name
            }
            districtsIndex.element = element
        }
    }
}
