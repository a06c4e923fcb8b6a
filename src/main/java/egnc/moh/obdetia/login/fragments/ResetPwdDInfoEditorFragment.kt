/*
 * Runs the identity-check step of a password reset. It builds five form items (ID type, ID number,
 * gender, birth date, nationality), shows them in a RecyclerView through ResetPwdQuickAdapter, and
 * sends the adapter's submitted values to LoginViewModel.checkIdAndUpdate. The nationality item is
 * shared mutable state with three writers: the member info loaded on start, the country-list
 * lookup, and the host activity's countryName callback. Each writer changes that same ItemData in
 * place and then asks the adapter to redraw. The Next button calls the next-page listener without
 * a guard, so setToNextPageListener must be called before the button can be pressed.
 */
package egnc.moh.obdetia.login.fragments

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ToastUtils
import com.welvolor.toast.EvydToast
import egnc.moh.base.account.model.Model.UserData
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.FixAndroidBug5497
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.compone.CountryLoader
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.login.adpter.ResetPwdQuickAdapter
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.IdTypeBean
import egnc.moh.obdetia.model.Model.ItemData
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity.RegisterType
import egnc.moh.obdetia.nativeLib.activities.ResetPwdAuthenticateActivity.ResetPwdResultCountryListener
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import java.util.Locale

/**
 * Implements ResetPwdResultCountryListener so that a ResetPwdAuthenticateActivity host can push a
 * picked country into the nationality item.
 */
class ResetPwdDInfoEditorFragment : InformationFragment<ItemData>(), ResetPwdResultCountryListener {
    /**
     * Applied to the activity window in initView and released in onDestroy; the two calls must
     * stay paired.
     */
    private val fixAndroidBug5497 = FixAndroidBug5497()
    private lateinit var beanBirth: ItemData
    private lateinit var beanGender: ItemData
    private lateinit var beanIdNumber: ItemData
    /**
     * The same list instance is passed to beanType as its options, so the IdTypeBean entries added
     * in buildData are what the ID type item offers.
     */
    private val idTypeList = mutableListOf<Any>()
    private lateinit var beanNationality: ItemData
    private lateinit var beanType: ItemData
    private lateinit var memberId: String
    private lateinit var rv_info: RecyclerView
    private lateinit var model: LoginViewModel
    private lateinit var toNextPageListener: ResetPwdToNextPageListener
    private var countryName: String? = ""
    private var countryCode: String? = ""
    /**
     * Starts as "BN" and is what the nationality item holds until member info or a picked country
     * replaces it.
     */
    private var sendCountryCode: String = "BN"
    /**
     * Index into mCountryList of the country whose send code matched; it stays 0 when nothing
     * matches, so the first list entry is used.
     */
    private var countryDefaultSelector = 0
    /**
     * Each entry is read by position: index 0 is the name, 1 the code and 3 the send code.
     */
    private var mCountryList: ArrayList<ArrayList<Any>>? = null
    /**
     * Maps a first letter of a country name to the index of the first entry starting with that
     * letter, filled in setDefaultSelectCountry.
     */
    private var mLetterPositionMap = HashMap<String, Int>()
    override fun resLayoutId(): Int = R.layout.fragment_reset_pwd_information_list

    private fun setInitData() {
        mCountryList = CountryLoader.getCountryList()
        beanType = ItemData(
            "id_type",
            ResourceManager.getString(mActivity, R.string.type_title),
            idTypeList,
            ResourceManager.getString(mActivity, R.string.date_of_birth_hint_signup),
            true,
            true,
            3
        )
        beanIdNumber = ItemData(
            "id_number",
            ResourceManager.getString(mActivity, R.string.id_number),
            mutableListOf<Any>(),
            ResourceManager.getString(mActivity, R.string.hint_name_signup),
            true,
            true,
            0,
            defValue = ""
        )
        beanGender = ItemData(
            "gender",
            ResourceManager.getString(mActivity, R.string.title_gender_signup),
            mutableListOf<Any>(
                ResourceManager.getString(mActivity, R.string.male),
                ResourceManager.getString(mActivity, R.string.female)
            ),
            "",
            true,
            true,
            1,
            defaultSelector = 0
        )
        beanBirth = ItemData(
            SubmitParamUtil.getDateOfBirthKey(isMain),
            ResourceManager.getString(mActivity, R.string.title_birth_date_signup),
            mutableListOf<Any>(),
            ResourceManager.getString(mActivity, R.string.date_of_birth_hint_signup),
            true,
            true,
            2,
            defValue = ""
        )
        // Copies the current country fields at build time, so later changes to those fields reach
        // the item only when they are written onto the bean again.
        beanNationality = ItemData(
            "nationality",
            ResourceManager.getString(mActivity, R.string.country),
            mutableListOf<Any>(),
            ResourceManager.getString(mActivity, R.string.date_of_birth_hint_signup),
            true,
            true,
            4,
            countryName = countryName,
            countryCode = countryCode,
            countrySendCode = sendCountryCode
        )
        // The order of these adds fixes each item's position; nationality is added last, at index
        // 4, and countryName relies on that.
        initDataList.add(beanType)
        initDataList.add(beanIdNumber)
        initDataList.add(beanGender)
        initDataList.add(beanBirth)
        initDataList.add(beanNationality)
    }

    private val initDataList = mutableListOf<ItemData>()

    /**
     * Fills idTypeList and then initDataList, appending without clearing either list, and returns
     * the same initDataList instance that the country updates later mutate.
     */
    override fun buildData(): MutableList<ItemData> {
        memberId = arguments?.getString("member_id") ?: ""
        arguments?.getString("ID")
        // The "type" argument must be the exact name of a RegisterType constant, or valueOf
        // throws.
        when (RegisterType.valueOf(arguments?.get("type") as String)) {
            RegisterType.BID, RegisterType.IC -> {

            }
            else -> {

            }
        }
        // ID types are offered in this order: IC, birth certificate, passport.
        idTypeList.add(IdTypeBean(RegisterType.IC, ResourceManager.getString(mActivity, R.string.ic)))
        idTypeList.add(
            IdTypeBean(
                RegisterType.BID,
                ResourceManager.getString(mActivity, R.string.birth_certificate)
            )
        )
        idTypeList.add(
            IdTypeBean(
                RegisterType.PASSPORT,
                ResourceManager.getString(mActivity, R.string.passport)
            )
        )
        setInitData()
        return initDataList
    }

    private fun setNetData() {
        startLoading()
        // The observer is tied to this fragment's lifecycle; stopLoading runs on every result, and
        // a failed result leaves the form at its built defaults.
        model.getResetUserInfo(memberId)?.observe(this, SimpleObserverFactory.wrap {
            stopLoading()
            if (it.isSuccess) {
                it.data?.apply {
                    makeItemSelect(this)
                    // A full redraw is used because makeItemSelect changes the nationality bean in
                    // place rather than replacing it.
                    rv_info.adapter?.notifyDataSetChanged()
                }
            }
        })
    }

    override fun initView() {
        super.initView()
        viewContainer.toolbar.setBackgroundColor(Color.argb(0xFF, 0xFC, 0xFD, 0xFF))
        updateTitle(ResourceManager.getString(mActivity, R.string.id_verification))
        rv_info = findViewById(R.id.rv_info)
        rv_info.layoutManager = LinearLayoutManager(context)
        data?.also { data ->
            val adapter = ResetPwdQuickAdapter(3, isMain, data)
            adapter.setOnCountrySelectorListener(object :
                ResetPwdQuickAdapter.SelectCountryListener {
                override fun onSelect(sendCode: String) {
                    // Opens the country picker with the current send code and request code 100111,
                    // under the activity; the choice is not read in this fragment.
                    ARouter.getInstance().build("/main/country_code")
                        .withString("country_region", "type_country_region")
                        .withString("code", sendCode)
                        .navigation(mActivity, 100111)
                }
            })
            rv_info.adapter = adapter
            setNetData()
            // The Next button is added as an adapter footer, so it scrolls with the form items.
            val button = LayoutInflater.from(mActivity)
                .inflate(R.layout.item_info_submit, rv_info, false)
            adapter.addFooterView(button)

            val loadingButton: LoadingButton = button.findViewById(R.id.btn_signup)
            loadingButton.setText(ResourceManager.getString(mActivity, R.string.next))
            loadingButton.setOnClickListener {
                toNextPageListener.nextButtonClick()
                // The adapter builds the request map from the form using the type argument; an
                // empty map ends the click without a request.
                val hashMap = adapter.submit(
                    RegisterType.valueOf(
                        arguments?.get(
                            "type"
                        ) as String
                    ), isMain
                )
                if (hashMap.isEmpty()) return@setOnClickListener
                // an IC number must have exactly 8 characters
                if (hashMap["idType"] == "icNumber" && hashMap["idNumber"].toString().length != 8) {
                    // For example, "1234567" (7 characters) shows this toast; a missing idNumber
                    // becomes the string "null", 4 characters, and is rejected the same way.
                    ToastUtils.showLong(ResourceManager.getString(mActivity, R.string.icNum_error))
                    return@setOnClickListener
                }
                loadingButton.startLoading()
                // The member ID from the arguments, or "" if absent, is added only after
                // validation, so the empty and IC checks see only form fields.
                hashMap["memberId"] = memberId
                model.checkIdAndUpdate(hashMap)
                    .observe(this, SimpleObserverFactory.wrap({
                        (loadingButton).stopLoading()
                        // There are three outcomes: true moves to the next page, false shows a
                        // code-specific message, and null shows the server message.
                        val success = it.data
                        if (success != null) {
                            if (success) {
                                if (::toNextPageListener.isInitialized) {
                                    toNextPageListener.toNextPage(
                                        hashMap["idType"]?.toString() ?: "",
                                        hashMap["idNumber"]?.toString() ?: ""
                                    )
                                }
                            } else {
                                // Codes 18104, 18105, 18106 and -1 have their own string
                                // resources; any other code falls back to the server's msg text.
                                when (it.code) {
                                    18104 -> EvydToast.showLong(
                                        ResourceManager.getString(
                                            mActivity, R.string.reset_pwd_error_18104
                                        )
                                    )
                                    18105 -> EvydToast.showLong(
                                        ResourceManager.getString(
                                            mActivity, R.string.reset_pwd_error_18105
                                        )
                                    )
                                    18106 -> EvydToast.showLong(
                                        ResourceManager.getString(
                                            mActivity, R.string.reset_pwd_error_18106
                                        )
                                    )
                                    -1 -> EvydToast.showLong(
                                        ResourceManager.getString(
                                            mActivity, R.string.reset_pwd_error_negative_1
                                        )
                                    )
                                    else -> EvydToast.showLong(it.msg)
                                }
                            }
                        } else {
                            EvydToast.showLong(it.msg)
                        }
                    }, true))
            }
        }
        // Runs once the view is built, whether or not data was present.
        fixAndroidBug5497.fix(mActivity.window)
    }

    private fun makeItemSelect(memberInfo: MemberInfo) {
        // Only the nationality code is taken from the member info; a null code leaves the default
        // "BN" in place.
        memberInfo.nationalityCode?.let {
            sendCountryCode = it
            setDefaultSelectCountry()
        }
    }

    /**
     * Scans every country entry, keeping the index of the entry whose send code (index 3) equals
     * sendCountryCode ignoring case, and copies that entry's name, code and send code into the
     * nationality bean. For example, a member code "bn" matches an entry whose index 3 is "BN".
     */
    private fun setDefaultSelectCountry() {
        this.mCountryList?.apply {
            this.mapIndexed { index, it ->
                var conPlete = it[0].toString().substring(0, 1)
                if (it[3].toString().lowercase(Locale.ROOT)
                        .equals(sendCountryCode.lowercase(Locale.ROOT))
                ) {
                    // The scan does not stop at a match, so if several entries match, the last one
                    // wins.
                    countryDefaultSelector = index
                }

                // Only the first index seen for each letter is kept; later entries with the same
                // letter map to "" and are filtered out.
                if (!mLetterPositionMap.containsKey(conPlete)) {
                    mLetterPositionMap[conPlete] = index
                    conPlete
                } else {
                    ""
                }
            }.filter { it.isNotEmpty() }
        }
        this.mCountryList?.apply {
            val mutableList = this.map { it[0].toString().substring(0, 1) }
        }
        mCountryList?.size?.also {
            // Guards the index against the list size, so an empty list leaves the country fields
            // unchanged.
            if (it > countryDefaultSelector) {
                countryName = mCountryList?.get(countryDefaultSelector)?.get(0) as String
                countryCode = mCountryList?.get(countryDefaultSelector)?.get(1) as String
                // The send code is replaced by the list's own spelling, so a lowercase member code
                // becomes the list's casing.
                sendCountryCode = mCountryList?.get(countryDefaultSelector)?.get(3) as String
                beanNationality.countryName = countryName
                beanNationality.countryCode = countryCode
                beanNationality.countrySendCode = sendCountryCode
            }
        }
    }

    private fun handleResult(it: BaseBean<UserData>) {
        if (it.isSuccess) {
            if (it.data!!.loginStatus == "SUCCESS") {
                SimpleDialog.Builder().markResource(R.mipmap.ic_reset_success).title(
                    ResourceManager.getString(
                        mActivity,
                        R.string.signup_success
                    )
                ).isSingleOpt(true)
                    .singleOpt(
                        object : SimpleDialog.SimpleDialogListener {
                            override fun onClick() {
                                SignUpHandler.handleStatus(it.data!!, 10, "vcode")
                            }
                        }, ResourceManager.getString(mActivity, R.string.ok),
                        SimpleDialog.TypeButton.DEFAULT_SOLID
                    ).build()
                    .show(childFragmentManager, "signup_success")
            } else {
                SignUpHandler.handleStatus(it.data!!, 10, "vcode")
            }
        }
    }

    override fun onDestroy() {
        // Undoes the window fix from initView before the fragment is destroyed.
        fixAndroidBug5497.release(mActivity.window)
        super.onDestroy()
    }

    companion object {
        /**
         * Writes five string arguments into the caller's bundle and attaches it; a missing or null
         * map value is stored as the text "null" because Any?.toString() returns that for null.
         */
        fun newInstance(map: Map<String, Any?>, data: Bundle): ResetPwdDInfoEditorFragment {
            return ResetPwdDInfoEditorFragment().apply {
                data.putString("type", map["type"].toString())
                data.putString("member_id", map["member_id"].toString())
                data.putString("country_name", map["country_name"].toString())
                data.putString("country_code", map["country_code"].toString())
                data.putString("national_code", map["national_code"].toString())
                arguments = data
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The country callback is registered only when the host is ResetPwdAuthenticateActivity;
        // other hosts never reach countryName through this path.
        if (context is ResetPwdAuthenticateActivity) {
            context.setOnCountryListener(this)
        }
    }

    override fun initDataBeforeView(savedInstanceState: Bundle?) {
        super.initDataBeforeView(savedInstanceState)
        // The view model is scoped to this fragment and created with the application from App.app,
        // and it must exist before initView loads or submits data.
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app as Application)
        ).get(LoginViewModel::class.java)
    }

    fun setToNextPageListener(toNextPageListener: ResetPwdToNextPageListener) {
        this.toNextPageListener = toNextPageListener
    }

    /**
     * Null arguments become "", and the values are written onto the nationality bean. This needs
     * buildData and initView to have run, since beanNationality and rv_info are lateinit.
     */
    override fun countryName(name: String?, code: String?, sendCode: String?) {
        countryName = name ?: ""
        countryCode = code ?: ""
        sendCountryCode = sendCode ?: ""
        beanNationality.countryName = countryName
        beanNationality.countryCode = countryCode
        beanNationality.countrySendCode = sendCountryCode
        // Redraws only the nationality row, the last of the five items, at size - 1 = 4.
        rv_info.adapter?.notifyItemChanged(initDataList.size - 1)
    }

    /**
     * The host supplies this through setToNextPageListener; nextButtonClick fires on every press,
     * and toNextPage fires only when the check returns true.
     */
    interface ResetPwdToNextPageListener {
        fun toNextPage(idType: String, idNumber: String)

        fun nextButtonClick()
    }
}
