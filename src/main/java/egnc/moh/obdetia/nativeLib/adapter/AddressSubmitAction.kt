/*
 * Validates the city field of an address group, then writes the district, country and city text
 * into the adapter's submitData and calls handleContentIsFilled. Only the city can set an error
 * flag, since district and country are stored without any required check.
 */
package egnc.moh.obdetia.nativeLib.adapter

import android.widget.EditText
import android.widget.TextView
import egnc.moh.obdetia.nativeLib.model.CompleteInfoItem
import egnc.moh.obdetia.view.ErrorTipsView

internal class AddressSubmitAction(private val cities : CompleteInfoItem, private val citiesInput : EditText?,
                                   private val adapter : CompleteInfoAdapter,
                                   private val errorTipsView: ErrorTipsView,
                                   private val districts : CompleteInfoItem, private val districtsInput : TextView?,
                                   private val countries : CompleteInfoItem, private val countriesInput : TextView?) : ()->Unit{
    override fun invoke() {
        if (cities.isRequired) {
            // A null input or null text counts as filled and sets the flag to false. Text made
            // only of spaces is not empty here, so it passes.
            if (citiesInput != null && citiesInput.text != null && citiesInput.text.isEmpty()) {
                adapter.showError(citiesInput, errorTipsView, cities.error_info)
                adapter.errors.put(cities.key, true)
            } else {
                adapter.errors.put(cities.key, false)
            }
        } else {
            adapter.errors.put(cities.key, false)
        }
        adapter.submitData.put(districts.key, districtsInput?.text?.trim()?.toString() ?: "")
        adapter.submitData.put(countries.key, countriesInput?.text?.trim()?.toString() ?: "")
        adapter.submitData.put(cities.key, citiesInput?.text?.trim()?.toString() ?: "")
        adapter.handleContentIsFilled()
    }
}
