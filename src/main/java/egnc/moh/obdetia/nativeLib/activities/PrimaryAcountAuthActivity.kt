/*
 * Lets a user whose number is tied to a primary account choose between switching phone number and
 * logging in with the existing number. initData reads the Parcelable "data" user and the "extras"
 * bundle, finishing the activity if either is missing, and builds the SceneViewModel. initView and
 * setListener both read user and extra, so they depend on initData having set them. Switching
 * takes one of two routes: users with certificateStatus 1 go to password entry carrying a
 * UserInfo, and all others request a scene-6 token whose result goes to SignUpHandler. Login opens
 * the login page with the matching country code and the mobile number prefilled.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.compone.CountryLoader
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.vm.SceneViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel

class PrimaryAcountAuthActivity : SimpleStateActivity() {

    /**
     * Comes from the intent extra "data"; extra holds "number" and "idType", which shape both the
     * texts and the password-entry payload.
     */
    private lateinit var user: Model.CheckUserIdData
    private lateinit var extra: Bundle

    private lateinit var tv_auth_desc: TextView
    private lateinit var tv_choose_desc: TextView
    private lateinit var tv_switch_phone_number: LoadingButton
    private lateinit var tv_choose2_desc: TextView
    private lateinit var tv_login: TextView
    private lateinit var mChooseOneTv: TextView
    private lateinit var mChooseTwoTv: TextView
    private lateinit var cl_container: ConstraintLayout
    private lateinit var sceneModel: SceneViewModel

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()//初始化
    }

    override fun initView() {
        super.initView()

        tv_auth_desc = findViewById(R.id.tv_auth_desc)
        tv_choose_desc= findViewById(R.id.tv_choose_desc)
        tv_switch_phone_number= findViewById(R.id.tv_switch_phone_number)
        tv_choose2_desc= findViewById(R.id.tv_choose2_desc)
        tv_login= findViewById(R.id.tv_login)
        mChooseOneTv= findViewById(R.id.tv_choose_one)
        mChooseTwoTv= findViewById(R.id.tv_choose_two)
        cl_container= findViewById(R.id.cl_container)

        // post runs after layout, so both heights are measured; when the content is taller than
        // the window, hp_view's top margin becomes 40dp, converted to pixels.
        cl_container.post {
            if (cl_container.height > window.decorView.height) {
                val hp_view = findViewById<View>(R.id.hp_view)
                val param = hp_view.layoutParams as ConstraintLayout.LayoutParams
                param.topMargin = SizeUtils.dp2px(40f)
                hp_view.layoutParams = param
            }
        }

        // When initData called finish, user and extra may never have been assigned, and reading
        // them would throw; this return stops that.
        if (isFinishing) return
        val focusMobile = CommonUtils.mobileWithFormat(user.regionCode, user.mobile)
        // prevMobile is built from the region code and mobile stored in SPUtils under
        // PREV_REGION_CODE and PREV_MOBILE.
        val prevMobile = CommonUtils.mobileWithFormat(SPUtils.getInstance().getString(Constants.PREV_REGION_CODE), SPUtils.getInstance().getString(
            Constants.PREV_MOBILE))
        val mobileType  = getTypeString()
        // The number from the extras is passed through mobileEncrypt before display; a missing
        // value becomes an empty string.
        val number = CommonUtils.mobileEncrypt(extra.getString("number") ?: "")
        // The two branches differ only in tv_choose_desc, which uses auth_choose_desc_certificate
        // here and auth_choose_desc otherwise; the other two texts are the same in both.
        if (user.certificateStatus == 1) {
            // The array lists the substrings of the formatted text to highlight, here the masked
            // number and the account's mobile.
            tv_auth_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.auth_primary_certificate,mobileType,number,focusMobile),
                arrayOf(
                    number,
                    focusMobile
                ),
                true,
                ""
            )
            tv_choose_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.auth_choose_desc_certificate,prevMobile),
                arrayOf(
                    prevMobile
                ),
                true,
                ""
            )
            tv_choose2_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.unauth_choose2_desc,focusMobile),
                arrayOf(
                    focusMobile
                ),
                true,
                ""
            )
        }else{
            tv_auth_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.auth_primary_certificate,mobileType,number,focusMobile),
                arrayOf(
                    number,
                    focusMobile
                ),
                true,
                ""
            )
            tv_choose_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.auth_choose_desc,prevMobile),
                arrayOf(
                    prevMobile
                ),
                true,
                ""
            )
            tv_choose2_desc.text = CommonUtils.changeHeighLightByKey(
                ResourceManager.getString(this!!,R.string.unauth_choose2_desc,focusMobile),
                arrayOf(
                    focusMobile
                ),
                true,
                ""
            )
        }
        mChooseOneTv.text = ResourceManager.getString(this!!,R.string.choose_one)
        mChooseTwoTv.text = ResourceManager.getString(this!!,R.string.choose_two)

        tv_switch_phone_number.text = ResourceManager.getString(this!!,R.string.switch_phone_member)
        tv_login.text = ResourceManager.getString(this!!,R.string.login)

    }

    /**
     * Maps idType 0, 1 and 2 to the passport, IC and birth certificate labels; any other value
     * gives an empty label. A missing key reads as 0 through Bundle.getInt, so it shows the
     * passport label.
     */
    private fun getTypeString(): String {
        val idType: Int = extra.getInt("idType")
        var type =""
        when (idType) {
            0 -> {
                type = ResourceManager.getString(this!!, R.string.auth_primary_passport)
            }
            1 -> {
                type = ResourceManager.getString(this!!, R.string.auth_primary_ic)
            }
            2 -> {
                type =ResourceManager.getString(this!!, R.string.auth_primary_birth)
            }
        }
        return type
    }

    override fun setListener() {
        super.setListener()
        tv_switch_phone_number.setOnClickListener {
            uploadClickEvent(
                "switchPhone",null
            )
            if (user.certificateStatus == 1) {
                val userinfo = UserInfo()
                userinfo.regionCode = user.regionCode
                userinfo.mobile = user.mobile
                userinfo.certificateStatus = "${user.certificateStatus}"
                userinfo.owner = 1
                userinfo.memberId = user.memberId
                // Unknown idType values fall back to "icNumber" here, while getTypeString gives an
                // empty label for them.
                userinfo.idType = when (extra.getInt("idType")) {
                    0 -> "passport"
                    1 -> "icNumber"
                    2 -> "birthCertificateId"
                    else -> "icNumber"
                }
                // Passes scene code 4 and from 1 to password entry together with the UserInfo
                // built above, which has owner set to 1.
                ARouter.getInstance().build("/main/password_enter")
                    .withParcelable("data", userinfo)
                    .withInt("key_scene_code", 4)
                    .withInt("from", 1)
                    .navigation()
            }else {
            // The button stays in its loading state until the observer fires; stopLoading runs
            // whether or not the request succeeded.
            tv_switch_phone_number.startLoading()
            //不管token是否过期就是要调用下接口
            val map = mutableMapOf<String, Any>()
            // Scene code 6 is sent to getToken, and the same 6 is passed to handleStatus on
            // success.
            map["sceneCode"] = 6
            sceneModel.getToken(map)
                .observe(this, SimpleObserverFactory.wrap { it ->
                    run {
                        tv_switch_phone_number.stopLoading()
                        if (it.isSuccess) {
                            SignUpHandler.handleStatus(it.data, 6)
                        }
                    }
                })
            }
        }

        tv_login.setOnClickListener {
            val data = mutableMapOf<String, Any>()
            val form = mutableMapOf<String, String>()
            // The !! operators throw if the user's regionCode or mobile is null.
            form["regionCode"] = user.regionCode!!
            form["mobile"]=user.mobile!!
            data["form"]=form
            uploadClickEvent(
                "login",
                data
            )
            // country_code_result may be null when no country row matches the region code.
            ARouter.getInstance().build("/main/login")
                .withParcelable(
                    "country_code_result",
                    getCountryCodeModel(user.regionCode!!)
                )
                .withString("phone_key",user.mobile)
            .navigation()
        }
    }

    /**
     * Strips "+" and surrounding spaces, so "+12" becomes "12", then compares it with element 2 of
     * each country row. The first matching row supplies fields 0 to 3 of the model, and null is
     * returned when no row matches.
     */
    private fun getCountryCodeModel(region: String): CountryCodeModel? {
        val filter = region.replace("+", "").trim()
        // Throws if CountryLoader returns no list.
        val list = CountryLoader.getCountryList()!!
        list.forEach {
            if (filter == it[2] as String) {
                return CountryCodeModel(it[0] as String, it[1] as String, it[2] as String, it[3] as String)
            }
        }
        return null
    }

    override fun title(): String = ResourceManager.getString(this!!,R.string.login)

    override fun getLayoutId(): Int {
        return R.layout.activity_primary_acount_auth
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun initData() {
        super.initData()
        try {
            // A missing extra makes !! throw; the catch calls finish, and sceneModel is still
            // created below.
            user = intent.getParcelableExtra("data")!!
            extra = intent.getBundleExtra("extras")!!
        } catch (e: Exception) {
            finish()
        }
        // The factory is built from App.app, so the view model is tied to the application rather
        // than to this activity's context.
        sceneModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(
            SceneViewModel::class.java
        )
    }
}
