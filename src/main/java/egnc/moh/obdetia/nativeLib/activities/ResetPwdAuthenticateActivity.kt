/*
 * Hosts the identity-entry step of a password reset. initData copies intent extras into fields and
 * into mapData. initView then embeds a ResetPwdDInfoEditorFragment built from that map. The
 * fragment's next-page callback reports the chosen ID type and number to Flutter, then routes to
 * the OCR recognition page with the collected state. A country picked on another screen comes back
 * through onActivityResult and goes to whichever listener was registered through
 * setOnCountryListener.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentTransaction

import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme

import egnc.moh.base.view.EdgeToEdgeFitUtil
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.fragments.ResetPwdDInfoEditorFragment
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.model.MemberInfo

import io.flutter.plugin.common.MethodChannel

class ResetPwdAuthenticateActivity : SceneActivity() {
    /**
     * Arguments for the editor fragment. They are filled in initData and read in initView, so
     * initData has to run first for the fragment to receive these values.
     */
    private val mapData: MutableMap<String, Any?> = mutableMapOf()
    private lateinit var memberId: String
    private lateinit var countryName: String
    private lateinit var countryCode: String
    private var isMemberForgetPwd: Boolean = false
    private var successTitle: String? = null
    private lateinit var type: RegisterType
    private lateinit var mCardNumber: String
    private var mMemberInfo: MemberInfo? = null
    private lateinit var mCountry: String
    private lateinit var mIDType: String
    private var isRegister: Boolean = true
    private var mResetPwdNoLogin: Boolean = false
    private var mShowAgreement: Int = 0

    private var country : CountryCodeModel? = null

    override fun edgeToEdgeFit() {
        EdgeToEdgeFitUtil.fitNativeWithTop(window)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_pwd_authenticate
    }

    /**
     * Only one listener is held, so a later setOnCountryListener call replaces the earlier one.
     * With none set, country results are dropped.
     */
    private var countryListener: ResetPwdResultCountryListener? = null


    interface ResetPwdResultCountryListener {
        fun countryName(name: String?, code: String?, sendCode: String?)
    }
    fun setOnCountryListener(listener: ResetPwdResultCountryListener) {
        this.countryListener = listener
    }

    override fun initData() {
        super.initData()
        // Missing string extras fall back to an empty string, so the lateinit fields are always
        // initialised before initView reads them.
        memberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mapData[MEMBER_ID] = memberId
        countryName = intent.getStringExtra(COUNTRY_NAME) ?: ""
        mapData[COUNTRY_NAME] = countryName
        countryCode = intent.getStringExtra(COUNTRY_CODE) ?: ""
        mapData[COUNTRY_CODE] = countryCode
        val registerType = intent.getStringExtra(REGISTER_TYPE) ?: ""
        // An absent or empty extra selects IC. Any other text must exactly match a RegisterType
        // name or valueOf throws IllegalArgumentException; for example "PASSPORT" works but
        // "passport" does not.
        type = RegisterType.valueOf(registerType.ifEmpty { "IC" })
        mapData[TYPE] = type
        isMemberForgetPwd = intent.getBooleanExtra("isMemberForgetPwd", false)
        successTitle = intent.getStringExtra("successTitle")
        mShowAgreement = intent.getIntExtra("show_agreement", 0)
        mCardNumber = intent.getStringExtra("card_number") ?: ""
        mCountry = intent.getStringExtra("country") ?: ""
        // The country extra is stored under the key national_code, which is the value of
        // NATIONAL_CODE.
        mapData["national_code"] = mCountry
        mMemberInfo = intent.getParcelableExtra("member_info")
        isRegister = intent.getBooleanExtra("is_register", true)
        mResetPwdNoLogin = intent.getBooleanExtra("resetPwdNoLogin", false)
        EvydLog.d(LOG_TAG, "input mResetPwdNoLogin:${mResetPwdNoLogin}")
        setRealPageName("Authenticate_ID_page_for_OCR")
        setModuleId("Authentication")
    }

    override fun initView() {
        super.initView()
        setContentView(getLayoutId())

        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        val arguments = intent?.extras
        // Reuses a fragment the manager already holds in fl_content, such as one restored after
        // recreation, and builds a new one only otherwise. The listener is set on whichever
        // instance is used.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fl_content) as? ResetPwdDInfoEditorFragment
            ?: ResetPwdDInfoEditorFragment.newInstance(mapData, arguments ?: Bundle())
        currentFragment.setToNextPageListener(object : ResetPwdDInfoEditorFragment.ResetPwdToNextPageListener{
            override fun nextButtonClick() {
                uploadClickEvent("confirm", null)
            }

            override fun toNextPage(idtype: String, idNumber: String) {
                val map = mapOf(
                    "idType" to idtype,
                    "idNumber" to idNumber
                )
                // The Flutter side's reply is ignored
                EVYDScheme.getInstance().callFlutterEvent(
                    "goCertify.result", map,
                    object : MethodChannel.Result {
                        override fun success(result: Any?) {

                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                        }

                        override fun notImplemented() {

                        }
                    }
                )
                // Forwards the activity's state to the OCR route. The country passed on is the
                // member info's nationality, not the country extra, and it is null when no
                // member_info extra was given.
                ARouter.getInstance().build("/main/ocr_recognition")
                    .withInt("show_agreement", mShowAgreement)
                    .withInt("key_scene_code", scene)
                    .withString("key_flutter", fromFlutter)
                    .withString("id_type", idtype)
                    .withString("card_number", mCardNumber)
                    .withString("country", mMemberInfo?.nationality)
                    .withString(MEMBER_ID, memberId)
                    .withParcelable("member_info", mMemberInfo)
                    .withBoolean("is_register", isRegister)
                    .withBoolean("isMemberForgetPwd", ResetPwdAuthenticateActivity@isMemberForgetPwd)
                    .withBoolean("resetPwdNoLogin", mResetPwdNoLogin)
                    .withString("successTitle", ResetPwdAuthenticateActivity@successTitle)
                    .navigation()
            }
        })
        // Adding only when not yet added keeps a reused fragment from being added twice.
        if (!currentFragment.isAdded) transaction.add(R.id.fl_content, currentFragment)
        transaction.show(currentFragment)
        transaction.commit()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 100111 is handled. A missing intent or a
        // missing country_code_result leaves country null and notifies nobody.
        if (resultCode == RESULT_OK && requestCode == 100111) {
            country = data?.getParcelableExtra("country_code_result")
            country?.let {
                // The listener receives displayName, regionCode and code, in that order, as name,
                // code and sendCode.
                countryListener?.countryName(it.displayName, it.regionCode, it.code)
            }
        }
    }

    /**
     * These names must match the register_type extra text exactly, since initData parses it with
     * valueOf.
     */
    enum class RegisterType {
        PASSPORT,
        IC,
        BID
    }

    companion object {
        const val MEMBER_ID = "member_id"
        const val COUNTRY_NAME = "country_name"
        const val COUNTRY_CODE = "country_code"
        const val REGISTER_TYPE = "register_type"
        const val TYPE = "type"
        const val NATIONAL_CODE = "national_code"
        const val LOG_TAG = "ResetPwdAuthenticateActivity_LOG"
    }
}
