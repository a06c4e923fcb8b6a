/*
 * Builds and submits a sign-up form for a registration by ID. buildData turns the arguments ID,
 * birthDate, owner and type into six form items. initView lists those items in a RecyclerView
 * through MultipleItemQuickAdapter, with a sign-up button in the footer. On a click, the adapter
 * collects the values. When isMain is true, a non-empty result is sent as a user sign-up, and the
 * click and the response are both logged. Otherwise it is saved as a member, and a success opens
 * the authentication entry route with the new memberId. FixAndroidBug5497 is applied to the window
 * in initView and released in onDestroy.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.account.model.Model as AccountModel
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.FixAndroidBug5497
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.SubmitParamUtil
import egnc.moh.obdetia.login.activities.InformationActivity.RegisterType
import egnc.moh.obdetia.login.adpter.MultipleItemQuickAdapter
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.Model
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.SimpleDialog

/**
 *ID输入信息的页面
 * 输入身份ID 信息
 * */
class IDInfoEditorFragment:InformationFragment<Model.ItemData>() {
    /**
     * Set in initDataBeforeView with an AndroidViewModelFactory on App.app, and scoped to this
     * fragment as the owner.
     */
    private lateinit var model: LoginViewModel
    /**
     * The same instance is applied to the activity window in initView and released from it in
     * onDestroy.
     */
    private val fixAndroidBug5497 = FixAndroidBug5497()
    private lateinit var rv_info:RecyclerView
    override fun initDataBeforeView(savedInstanceState: Bundle?) {
        // The super call reads the owner flag and then runs buildData, so buildData must not use
        // model, which is only assigned after it.
        super.initDataBeforeView(savedInstanceState)
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app)
        )[LoginViewModel::class.java]
    }

    override fun resLayoutId(): Int {
        return R.layout.fragment_information_list
    }

    override fun buildData(): MutableList<Model.ItemData> {
        // A missing ID or birthDate, or missing arguments, gives an empty string.
        val ID = arguments?.getString( "ID","") ?:""
        val birthDate = arguments?.getString( "birthDate","") ?: ""
        // A precondition is that type is stored as a RegisterType name string, as newInstance
        // does. A missing value fails the cast, and an unknown name makes valueOf throw.
        val type = RegisterType.valueOf(arguments?.get("type") as String)

        val isBid = type == RegisterType.BID
        // For any other RegisterType both flags are false, so neither ID item receives the passed
        // ID.
        val isIc = type == RegisterType.IC

        // The click handler reads map["icNumber"] and map["birthCertificateId"], which match two
        // item names here. The birth date key depends on isMain, which the base class sets before
        // calling this. That item's emptyInput is true only when no birthDate was passed.
        return mutableListOf(
            Model.ItemData(
                name = "name",
                title = ResourceManager.getString(
                    mActivity,
                    R.string.title_name_signup
                ),
                values = mutableListOf(),
                hint = ResourceManager.getString(
                    mActivity,
                    R.string.hint_name_signup
                ),
                canEdit = true,
                emptyInput = true,
                viewType = 0
            ),
            Model.ItemData(
                name = "gender",
                title = ResourceManager.getString(
                    mActivity,
                    R.string.title_gender_signup
                ),
                values = mutableListOf(
                    ResourceManager.getString(mActivity, R.string.male),
                    ResourceManager.getString(mActivity, R.string.female)
                ),
                hint = "",
                canEdit = true,
                emptyInput = true,
                viewType = 1
            ),
            Model.ItemData(
                name = SubmitParamUtil.getDateOfBirthKey(isMain),
                title = ResourceManager.getString(
                    mActivity,
                    R.string.title_birth_date_signup
                ),
                values = mutableListOf(
                    birthDate
                ),
                hint = ResourceManager
                    .getString(mActivity, R.string.date_of_birth_hint_signup),
                canEdit = true,
                emptyInput = TextUtils.isEmpty(birthDate),
                viewType = 2
            ),
            Model.ItemData(
                name = "icNumber",
                title = ResourceManager.getString(
                    mActivity,
                    R.string.title_ic_number_signup
                ),
                values = if (isIc) {
                    // The ID passed in fills this field only for IC registration; only then is it
                    // required, and it is locked.
                    mutableListOf(ID)
                } else {
                    mutableListOf()
                },
                hint = ResourceManager.getString(
                    mActivity,
                    R.string.ic_number_signup_hint
                ),
                canEdit = isIc,
                emptyInput = !isIc,
                viewType = 0
            ), Model.ItemData(
                name = "birthCertificateId",
                title = ResourceManager
                    .getString(mActivity, R.string.title_birth_c_signup),
                values = if (isBid) {
                    // The same rule applies to the birth certificate ID. The passport field is
                    // never required in any mode.
                    mutableListOf(ID)
                } else {
                    mutableListOf()
                },
                hint = ResourceManager
                    .getString(mActivity, R.string.birth_centificate_id_signup_hint),
                canEdit = isBid,
                emptyInput = !isBid,
                viewType = 0
            ),
            Model.ItemData(
                name = "passport",
                title = ResourceManager
                    .getString(mActivity, R.string.title_passport_signup),
                values = mutableListOf(),
                hint = ResourceManager
                    .getString(mActivity, R.string.passport_signup_hint),
                canEdit = false,
                emptyInput = true,
                viewType = 0
            )
        )
    }

    override fun initView() {
        super.initView()
        viewContainer.toolbar.setBackgroundColor(-0x30201)
        // 展示需要填写的信息
        rv_info = findViewById(R.id.rv_info)
        // data was built before the view. If it is null, no adapter or button is set up, but the
        // window fix below still runs.
        rv_info.layoutManager = LinearLayoutManager(context)
        data?.let {
            val adapter = MultipleItemQuickAdapter(
                3,
                isMain,
                it
            )
            rv_info.adapter = adapter
            // attachToRoot is false, so the adapter adds the view as a footer while the layout
            // params still come from rv_info.
            val footView = LayoutInflater.from(mActivity).inflate(
                R.layout.item_info_submit,
                rv_info,
                false
            )
            adapter.addFooterView(footView)
            val btn_signup = footView.findViewById<View>(R.id.btn_signup) as LoadingButton
            btn_signup.text =
                ResourceManager.getString(mActivity, R.string.signup)
            btn_signup.setOnClickListener {
                // The type is read from the arguments again on each click rather than kept from
                // buildData.
                val type = RegisterType.valueOf(arguments?.get("type") as String)
                // The map is built from the item values for this type and mode. An empty map sends
                // no request and leaves the button idle.
                val map: MutableMap<String, Any?> = adapter.submit(type, isMain)
                if (map.isNotEmpty()) {
                    // Loading starts only once a request is about to go out. The matching
                    // stopLoading runs in the observer when the result arrives.
                    btn_signup.startLoading()

                    // 提交 注册 或者 绑定 信息
                    if (isMain) {
                        // 注册 家长
                        val idType: String
                        val idValue: Any?
                        if (map["icNumber"] != null) {
                            idType = "icNumber"
                            idValue = map[idType]
                        } else {
                            idType = "birthCertificateId"
                            idValue = map[idType]
                        }

                        // The event holds the whole form plus the chosen ID and is sent before the
                        // request.
                        uploadClickEvent(
                            "signUp",
                            mutableMapOf(
                                "form" to map,
                                "idType" to idType,
                                "idValue" to idValue
                            )
                        )

                        // The fragment is the lifecycle owner here, so the callback is tied to
                        // this fragment's lifecycle.
                        model.signUp(map)
                            .observe(this, SimpleObserverFactory.wrap {
                                btn_signup.stopLoading()
                                uploadResponseEvent(
                                    "signUp", mutableMapOf(
                                        "form" to map
                                    ), it
                                )

                                // The response is logged before it is handled, whatever the
                                // outcome.
                                handleResult(it)
                            })
                    } else {
                        // 注册子账号
                        model.saveMember(map)
                            .observe(this, SimpleObserverFactory.wrap {
                                btn_signup.stopLoading()

                                // A failed save only stops the loading; nothing is shown here.
                                if (it.isSuccess) {
                                    // data is read as a map whose memberId value is a String.
                                    val memberId =
                                        it.data["memberId"] as String
                                    ARouter.getInstance()
                                        .build("/main/obdetiaAuthenticationEntry")
                                        .withString("memberId", memberId)
                                        .navigation()
                                }
                            })

                    }
                }
            }
        }
        fixAndroidBug5497.fix(mActivity.window)
    }

    /**
     * Does nothing when the result is not a success. With status SUCCESS, a success dialog is
     * shown first, and its single button hands the data to SignUpHandler. Any other status is
     * handed over at once, with the same arguments 10 and "vcode".
     */
    private fun handleResult(result: BaseBean<AccountModel.UserData>) {
        if (result.isSuccess) {
            if (result.data.loginStatus == "SUCCESS") {
                SimpleDialog.Builder()
                    .markResource(R.mipmap.ic_reset_success)
                    .title(
                        ResourceManager.getString(
                            mActivity,
                            R.string.signup_success
                        )
                    )
                    .isSingleOpt(true)
                    .singleOpt(
                        object : SimpleDialog.SimpleDialogListener {
                            override fun onClick() {
                                SignUpHandler.handleStatus(
                                    result.data,
                                    10,
                                    "vcode"
                                )
                            }
                        },
                        ResourceManager.getString(
                            mActivity,
                            R.string.ok
                        ),
                        SimpleDialog.TypeButton.DEFAULT_SOLID
                    )
                    .build()
                    .show(childFragmentManager, "signup_success")
            } else {
                SignUpHandler.handleStatus(
                    result.data,
                    10,
                    "vcode"
                )
            }
        }
    }

    override fun onDestroy() {
        // The window fix is released before super.onDestroy, while mActivity's window is still
        // used.
        fixAndroidBug5497.release(mActivity.window)
        super.onDestroy()
    }

    companion object {
        /**
         * Puts type into the caller's Bundle, which then becomes the arguments. ID, birthDate and
         * owner are expected to be in it already.
         */
        fun newInstance(type: RegisterType,data:Bundle): IDInfoEditorFragment {
            val fragment = IDInfoEditorFragment()
            data.putString("type",type.name)
            fragment.arguments = data
            return fragment
        }
    }
}
