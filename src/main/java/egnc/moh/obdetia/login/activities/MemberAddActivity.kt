/*
 * Reuses the registration form to look up a family member by ID and send the user to the next
 * step. doNext builds the request with componentParams, calls model.checkMember, and observes the
 * reply with the handler from getObserverHandler. That handler picks handleNewBorn or handleNormal
 * from the inherited type field, with type 3 meaning newborn. Outcomes come back through the
 * "Add_member" LiveEventBus channel: the observer registered in setListener finishes this screen
 * with RESULT_OK when the posted Intent has extras, and with RESULT_CANCELED otherwise.
 */
package egnc.moh.obdetia.login.activities

import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.view.ToAuthenticateDialog

class MemberAddActivity : RegisterActivity() {
    companion object

    /**
     * Built on the first popToAuthenticate call and reused for every later call.
     */
    private var mToAuthenticateDialog: ToAuthenticateDialog? = null

    /**
     * Latest data passed to popToAuthenticate; the dialog's right button reads it when clicked,
     * not when the dialog is built.
     */
    private var mAuthenticateData: Model.CheckMemberData? = null

    override fun initData() {
        super.initData()
        realPageName = "ID_Verification"
        moduleId = "Add member"
    }

    /**
     * With no current user the text view is left unchanged.
     */
    override fun updatePagePrompt(textView: TextView) {
        if (AccountManager.getInstance().getCurrentUser() != null) {
            textView.text = ResourceManager.getString(this, R.string.add_member_prompt_new)
        }
    }

    /**
     * The arguments are captured by the lambda so the reply can be routed with the form values of
     * this request. Loading stops before the success check, so a failed reply only clears the
     * spinner here.
     */
    override fun getObserverHandler(
        type: Int,
        id: String,
        country: CountryCodeModel?,
        birthDate: String
    ): Observer<Any> {
        return (SimpleObserverFactory.wrap<BaseBean<Model.CheckMemberData>> {
            stopLoading()
            if (it.isSuccess) {
                // Mode comes from the inherited type field, not from the type argument.
                if (isNewborn()) {
                    handleNewBorn(it, type, id, country, birthDate)
                } else {
                    handleNormal(it, type, id, country, birthDate)
                }
            }
        }) as Observer<Any>
    }

    private fun handleNormal(
        it: BaseBean<Model.CheckMemberData>?,
        type: Int,
        idNumber: String,
        country: CountryCodeModel?,
        birth: String
    ) {
        if (it == null) {
            return
        }
        val data = it.data
        // memberId falls back to "" when the reply has none.
        memberId = data.memberId ?: ""
        // Outside newborn mode, a reply whose idType is "bnNumber" shows the authentication dialog
        // and skips the status handling below.
        if (checkTypeBnNumber(data)) {
            popToAuthenticate(data)
            return
        }

        // Status 1 shows the message and closes, 2 routes an existing member by certificate
        // status, 3 goes to registration, and 4 reports back over the bus; any other status does
        // nothing.
        when (data.status) {
            1 -> {
                EvydToast.showShort(it.msg)
                finish()
            }

            2 -> {
                // A certificate status of 1 goes to password entry with a UserInfo marked
                // certificateStatus "1" and owner 0; any other value opens the authentication
                // entry.
                if (data.certificateStatus == 1) {
                    val userInfo = UserInfo().apply {
                        regionCode = country?.regionCode
                        this.idNumber = idNumber
                        this.idType = getUserIdType(type)
                        this.memberId = data.memberId
                        copyMemberId = data.copyMemberId
                        memberNickName = data.name
                        certificateStatus = "1"
                        owner = 0
                    }
                    authWithMember(userInfo)
                } else {
                    gotoNativeAuthPage(data)
                }
            }

            3 -> {
                toRegister(false)
            }

            // The posted Intent has extras, so this activity's own bus observer finishes with
            // RESULT_OK and passes this Intent as the result.
            4 -> {
                val intent = Intent()
                intent.putExtra("status", 4)
                intent.putExtra("idType", getIdType(type))
                intent.putExtra("idNumber", idNumber)
                intent.putExtra("birthDate", birth)
                // Country JSON is added only for passport (type 0) and only when a country was
                // chosen.
                if (type == 0) {
                    if (country != null) {
                        intent.putExtra("country", GsonUtils.toJson(country))
                    }
                }
                EvydLog.d("Add_member_bus_track", "MemberAddActivity_handleNormal-->post", null)
                LiveEventBus.get<Any>("Add_member").post(intent)
            }
        }
    }

    /**
     * True only outside newborn mode when the reply's idType is exactly "bnNumber"; null data
     * gives false.
     */
    private fun checkTypeBnNumber(data: Model.CheckMemberData?) =
        !isNewborn() &&
                TextUtils.equals(
                    "bnNumber",
                    data?.idType
                )

    private fun handleNewBorn(
        it: BaseBean<Model.CheckMemberData>?,
        type: Int,
        idNumber: String,
        country: CountryCodeModel?,
        birth: String
    ) {
        if (it == null) {
            return
        }
        // it.data is dereferenced with !!, so a success reply in newborn mode must carry data.
        memberId = it.data!!.memberId ?: ""
        // A certificate status of 1 goes to password entry with the child's country and birth
        // date. Otherwise the parent verification page gets the child's details, with country as
        // JSON or "" when none was chosen.
        if (it.data?.certificateStatus == 1) {
            val userInfo = UserInfo().apply {
                regionCode = country?.regionCode
                this.idNumber = idNumber
                this.idType = getUserIdType(type)
                memberId = it.data?.memberId
                copyMemberId = it.data?.copyMemberId
                memberNickName = it.data?.name
                certificateStatus = "1"
                owner = 0
            }
            authWithMember4Newborn(userInfo, birth, country)
        } else {
            ARouter.getInstance().build("/main/newborn/parent/verify")
                .withString("page_from", "native_add_member")
                .withString("child_member_id", it.data?.memberId ?: "")
                .withString("idType", getUserIdType(type))
                .withString("idNumber", idNumber)
                .withString("birthDate", birth)
                .withString("country", if (country != null) GsonUtils.toJson(country) else "")
                .navigation()
        }

    }

    /**
     * The back arrow posts an Intent with no extras instead of calling finish, so the bus observer
     * closes the screen with RESULT_CANCELED.
     */
    override fun initView() {
        super.initView()
        viewContainer.toolbar.setNavigationOnClickListener {
            EvydLog.d("Add_member_bus_track", "MemberAddActivity_setNavigationOnClickListener-->post", null)
            uploadClickEvent("back", null)
            LiveEventBus.get<Any>("Add_member").post(Intent())
        }
    }

    /**
     * One extra label is appended after the id_items array, so the selector offers one more entry
     * than the resource.
     */
    override fun getIDItems(): Array<String> {
        return ResourceManager.getStringArray(this, R.array.id_items) +
                ResourceManager.getString(this, R.string.login_register_information_id_type_bruhims_number)
    }

    /**
     * Opens password entry with the member's UserInfo and a flag for newborn mode.
     */
    override fun authWithMember(userInfo: UserInfo) {
        ARouter.getInstance().build("/main/password_enter")
            .withParcelable("data", userInfo)
            .withBoolean("isNewborn", isNewborn())
            .navigation()
    }

    /**
     * Same route as authWithMember, adding the child's country code (null when no country) and
     * birth date.
     */
    private fun authWithMember4Newborn(
        userInfo: UserInfo,
        birth: String,
        country: CountryCodeModel?
    ) {
        ARouter.getInstance().build("/main/password_enter")
            .withParcelable("data", userInfo)
            .withBoolean("isNewborn", isNewborn())
            .withString("child_country", country?.code)
            .withString("child_birthdate", birth)
            .navigation()
    }

    /**
     * Backend idType for a form type; for example type 2 gives "birthCertificateId". Unknown
     * values fall back to "icNumber". The first four strings match those set in componentParams.
     */
    private fun getUserIdType(type: Int): String {
        return when (type) {
            0 -> "passport"
            1 -> "icNumber"
            2 -> "birthCertificateId"
            3 -> "bnNumber"
            else -> "icNumber"
        }
    }

    override fun componentParams(
        type: Int,
        id: String,
        country: CountryCodeModel?,
        birthDate: String
    ): Map<String, Any> {
        // Values are Any? because nationality is null when no country was chosen; the cast on
        // return does no check.
        val params = mutableMapOf<String, Any?>()
        // An unknown type adds no idType key, but idNumber and birthdate are still sent.
        when (type) {
            0 -> {
                params["nationality"] = country?.code
                params["idType"] = "passport"
            }

            1 -> {
                params["idType"] = "icNumber"
            }

            2 -> {
                params["idType"] = "birthCertificateId"
            }

            3 -> {
                params["idType"] = "bnNumber"
            }
        }
        params["idNumber"] = id
        params["birthdate"] = birthDate
        @Suppress("UNCHECKED_CAST")
        return params as Map<String, Any>
    }

    /**
     * The handler argument is not used; a fresh handler from getObserverHandler observes the
     * request. Loading starts before the call and is stopped inside that handler.
     */
    override fun doNext(
        type: Int,
        id: String,
        birthDate: String,
        country: CountryCodeModel?,
        handler: Observer<Any>
    ) {
        startLoading()
        val observerHandler = getObserverHandler(type, id, country, birthDate)
        val params = componentParams(type, id, country, birthDate)
        model.checkMember(params).observe(this, observerHandler)
        uploadClickEvent("next", null)
    }

    private fun registerAddMemberSuccessObserve() {
        // Observed with this activity as lifecycle owner. On a result, activities above this one
        // are finished first, then the Intent is set as the result.
        LiveEventBus.get("Add_member", Intent::class.java).observe(this) {
            EvydLog.d("Add_member_bus_track", "MemberAddActivity_registerAddMemberSuccessObserve-->receive", null)
            if (checkData(it)) {
                ActivityUtils.finishToActivity(this, false)
                setResult(RESULT_OK, it)
                finish()
            } else {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    /**
     * In newborn mode the event is only logged and the base handling is skipped.
     */
    override fun onNewResetPwd(status: Boolean) {
        EvydLog.d("Add_member_bus_track", "MemberAddActivity_onNewResetPwd-->$status", null)
        if (isNewborn()) {
            EvydLog.d("Add_member_bus_track", "MemberAddActivity_onNewResetPwd-->isNewborn${isNewborn()}", null)
        } else {
            EvydLog.d("Add_member_bus_track", "MemberAddActivity_onNewResetPwd-->call super", null)
            super.onNewResetPwd(status)
        }
    }

    private fun checkData(it: Intent?): Boolean {
        // The empty Intent from the back arrow gives false, and so does an Intent with an empty
        // extras bundle.
        return it != null && it.extras != null && !it.extras!!.isEmpty
    }

    override fun setListener() {
        // The bus observer is registered before the base listeners are set.
        registerAddMemberSuccessObserve()
        super.setListener()
    }

    private fun isNewborn(): Boolean {
        // Type 3 is the "bnNumber" ID type in getUserIdType and componentParams.
        return type == 3
    }

    private fun popToAuthenticate(data: Model.CheckMemberData?) {
        // The dialog is built once and reused; its buttons read the data passed on the latest
        // call.
        mAuthenticateData = data
        if (mToAuthenticateDialog == null) {
            mToAuthenticateDialog = ToAuthenticateDialog.Builder()
                .markResource(-1)
                .title(ResourceManager.getString(this, R.string.identity_authentication_dialog_title))
                .content(ResourceManager.getString(this, R.string.identity_authentication_dialog_message))
                .leftOpt(
                    object : ToAuthenticateDialog.SimpleDialogListener {
                        override fun onClick() {
                            mToAuthenticateDialog?.dismiss()
                        }
                    },
                    ResourceManager.getString(this, R.string.identity_authentication_dialog_cancel),
                    ToAuthenticateDialog.TypeButton.DEFAULT_CORNER_BLUE
                )
                .rightOpt(
                    object : ToAuthenticateDialog.SimpleDialogListener {
                        override fun onClick() {
                            gotoNativeAuthPage(mAuthenticateData)
                            mToAuthenticateDialog?.dismiss()
                        }
                    },
                    ResourceManager.getString(this, R.string.identity_authentication_dialog_authenticate),
                    ToAuthenticateDialog.TypeButton.DEFAULT_SOLID_BLUE
                )
                .build()
        }

        // If the dialog is already showing, it is dismissed before the show check below.
        if (mToAuthenticateDialog != null && mToAuthenticateDialog!!.isAdded) {
            mToAuthenticateDialog?.dismissAllowingStateLoss()
        }

        if (mToAuthenticateDialog != null && !mToAuthenticateDialog!!.isAdded) {
            mToAuthenticateDialog?.show(supportFragmentManager, "new_born_auth")
        }
    }

    private fun gotoNativeAuthPage(data: Model.CheckMemberData?) {
        // A null data sends a null memberId extra.
        ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
            .withString("memberId", data?.memberId)
            .navigation()
    }

    /**
     * Reads the inherited type field, not the parameter. Newborn mode shows the prefix and a
     * numeric keyboard; other modes hide it and use plain text.
     */
    override fun onSelectTypeChange(type: Int) {
        if (isNewborn()) {
            no_ll_item_content_prefix.visibility = View.VISIBLE
            no_et_item_content.inputType = InputType.TYPE_CLASS_NUMBER
        } else {
            no_ll_item_content_prefix.visibility = View.GONE
            no_et_item_content.inputType = InputType.TYPE_CLASS_TEXT
        }
    }

    override fun checkInput(): Boolean {
        val checkInput = super.checkInput()
        if (isNewborn()) {
            // The 8-character limit is added after the base check, so it limits later typing, not
            // the value just checked.
            no_et_item_content.filters += InputFilter.LengthFilter(8)
        }
        return checkInput
    }

    /**
     * Maps a selector position to a form type; for example position 2 gives type 0 (passport). Any
     * position past 3 falls back to type 1.
     */
    override fun transformTypeByPosition(position: Int): Int {
        return when (position) {
            0 -> {
                1
            }

            1 -> {
                2
            }

            2 -> {
                0
            }

            3 -> {
                3
            }

            else -> 1
        }
    }

}
