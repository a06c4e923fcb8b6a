/*
 * Supplies the non-resident tab of the sign-up form, with page type 1 and five rows: name, gender,
 * birth date, nationality and passport. First values come from the arguments bundle under "ID",
 * "country" and "birthDate". onSelected later overwrites the last two rows in place and refreshes
 * the list through onDataChanged.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import android.text.TextUtils
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel

class NonResidentFragment : ListFragment() {
    override fun title() = ResourceManager.getString(App.app, R.string.non_resident)
    override fun getPageType() = 1
    override fun onSelected(dataForm: Bundle) {
        // Works by position: the last row is passport and the one before it is nationality, as
        // buildData orders them. The cast throws if "country" is missing or holds another type.
        val data = data ?: return
        val id = dataForm.getString("ID")?:""
        val country = dataForm["country"] as CountryCodeModel
        data[data.size - 1].content.clear()
        data[data.size - 1].content.add(id)
        data[data.size - 2].content.clear()
        data[data.size - 2].content.add(country)
        onDataChanged()
    }

    /**
     * Id and country keep their first values, so a later buildData reuses them instead of reading
     * the arguments again.
     */
    private var Id = ""
    private var country: CountryCodeModel? = null
    override fun buildData(): MutableList<Model.ItemData> {
        // With Id empty and an argument ID of "X1", Id becomes "X1", and later calls keep "X1"
        // even if the arguments change.
        Id = if (TextUtils.isEmpty(Id)) arguments?.getString("ID") ?: "" else Id
        country =
            if (country==null) (if (arguments != null) arguments?.getParcelable("country") else null) else country
        // Unlike Id and country, the birth date is read fresh from the arguments on each build and
        // is never cached.
        val dob = (if (arguments != null) arguments?.getString("birthDate") else null) ?: ""
        // Rows keep this order because onSelected writes to the last two by index. The birth-date
        // key depends on isMain through SubmitParamUtil. Its sixth argument is true only when no
        // birth date was passed, while nationality and passport always pass false there.
        return mutableListOf(
            Model.ItemData(
                "name",
                ResourceManager.getString(mActivity, R.string.title_name_signup),
                mutableListOf(),
                ResourceManager.getString(mActivity, R.string.hint_name_signup),
                true,
                true,
                0
            ),//name
            Model.ItemData(
                "gender",
                ResourceManager.getString(mActivity, R.string.title_gender_signup),
                mutableListOf(
                    ResourceManager.getString(mActivity, R.string.male),
                    ResourceManager.getString(mActivity, R.string.female)
                ),
                "",
                true,
                true,
                1
            ),//性别
            Model.ItemData(
                SubmitParamUtil.getDateOfBirthKey(isMain),
                ResourceManager.getString(mActivity, R.string.title_birth_date_signup),
                mutableListOf(
                    dob
                ),
                ResourceManager.getString(mActivity, R.string.date_of_birth_hint_signup),
                true,
                TextUtils.isEmpty(dob),
                2
            ),//出生日期
            Model.ItemData(
                "nationality",
                ResourceManager.getString(mActivity, R.string.title_country_signup),
                mutableListOf(
                    country
                ),
                ResourceManager.getString(mActivity, R.string.nationality_signup_hint),
                true,
                false,
                0
            ),//国籍
            Model.ItemData(
                "passport",
                ResourceManager.getString(mActivity, R.string.title_passport_signup),
                mutableListOf(Id),
                ResourceManager.getString(mActivity, R.string.passport_signup_hint),
                true,
                false,
                0
            )//护照号码
        )
    }
}
