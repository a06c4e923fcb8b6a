/*
 * Takes the country at index i from the shared children list, keeps it in the shared child holder
 * and shows its name in countriesInput.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.TextView
import egnc.moh.obdetia.nativeLib.model.DependOptions
import kotlin.jvm.internal.Ref

internal class CountrySelectionListener(private val child : Ref.ObjectRef<DependOptions.DependChildren>, private val children : Ref.ObjectRef<MutableList<DependOptions.DependChildren>>, private val countriesInput : TextView) : (Int)->Unit{
    override fun invoke(i : Int) {
        child.element = children.element[i]
        child.element?.let {  countriesInput.text = it.name }
    }
}
