/*
 * Supplies the resident tab's form as six items: name, gender with male and female choices, date
 * of birth, IC number, birth certificate ID and passport. Values come from the fragment arguments:
 * "ID" fills the passport item and "birthDate" fills the date item. When the tab is selected,
 * onSelected writes the cached ID back into the last item, so the passport item must stay last in
 * buildData's list.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import android.text.TextUtils

import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.model.Model.ItemData
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R

class ResidentFragment : ListFragment() {
    override fun getPageType(): Int = 2
    /**
     * Cached from the "ID" argument by the first buildData call that finds it empty; later builds
     * keep this value.
     */
    private var Id: String = ""
    override fun title() = App.app.getString(R.string.resident)
    override fun onSelected(dataForm: Bundle) {
        // Does nothing while data is null, and the dataForm bundle is not read.
        data?.apply {
            val passport = Id
            // Relies on the passport item being the final entry in the list.
            val lastIndex = size - 1
            get(lastIndex).content.clear()
            get(lastIndex).content.add(passport)
            // Called after the change so the list can show the restored passport value.
            onDataChanged()
        }
    }

    override fun buildData(): MutableList<ItemData> {
        // Only a blank Id is reloaded, so a value that is already set survives a rebuild.
        if (Id.isEmpty()) {
            Id = arguments?.getString("ID") ?: ""
        }
        // A missing birthDate gives an empty string, which becomes the date item's only value.
        val dateOfBirth = arguments?.getString("birthDate") ?: ""
        // The date item's key depends on isMain. Its sixth argument is true only when no birth
        // date was passed, the passport item always gets false there, and the passport item starts
        // with Id as its content.
        return mutableListOf(
            ItemData(
                "name", ResourceManager.getString(mActivity, R.string.title_name_signup),
                mutableListOf(), ResourceManager.getString(mActivity, R.string.hint_name_signup),
                true,
                true,
                0
            ),
            ItemData(
                "gender", ResourceManager.getString(mActivity, R.string.title_gender_signup),
                mutableListOf(
                    ResourceManager.getString(mActivity, R.string.male),
                    ResourceManager.getString(mActivity, R.string.female),
                ), "",
                true,
                true,
                1
            ),
            ItemData(
                SubmitParamUtil.getDateOfBirthKey(isMain),
                ResourceManager.getString(mActivity, R.string.title_birth_date_signup),
                mutableListOf(dateOfBirth),
                ResourceManager.getString(mActivity, R.string.date_of_birth_hint_signup),
                true,
                TextUtils.isEmpty(dateOfBirth),
                2
            ),
            ItemData(
                "icNumber",
                ResourceManager.getString(mActivity, R.string.title_ic_number_signup),
                mutableListOf(),
                ResourceManager.getString(mActivity, R.string.ic_number_signup_hint),
                false,
                true,
                0
            ),
            ItemData(
                "birthCertificateId",
                ResourceManager.getString(mActivity, R.string.title_birth_c_signup),
                mutableListOf(),
                ResourceManager.getString(
                    mActivity,
                    R.string.birth_centificate_id_signup_hint
                ),
                false,
                true,
                0
            ),
            ItemData(
                "passport",
                ResourceManager.getString(mActivity, R.string.title_passport_signup),
                mutableListOf(Id),
                ResourceManager.getString(mActivity, R.string.passport_signup_hint),
                true,
                false,
                0
            )
        )
    }
}
