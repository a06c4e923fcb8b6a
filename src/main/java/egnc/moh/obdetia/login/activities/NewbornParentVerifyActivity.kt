/*
 * Screen where a parent's ID is checked before a newborn is added as a member. It reuses the
 * registration form of RegisterActivity with relabelled rows. The page_from extra picks the flow.
 * doNext sends the form to model.checkParent. An authenticated parent is sent to the password
 * page, and anyone else sees a dialog leading to authentication. Success comes back through
 * onActivityResult or through the PARENT_VERIFY_BUS event from ParentPasswordEnterActivity, and
 * both reach handleParentVerifyComplete. That step either reports success to the H5 caller, or
 * opens the Flutter password page and then posts the child's data on the Add_member bus.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.view.PasswordPolicyDialog
import egnc.moh.base.web.manager.switchMember.bean.MemberBean
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.nativeLib.view.ToAuthenticateDialog
import egnc.moh.obdetia.scheme.LoginNative
import java.io.Serializable
import java.util.UUID
import kotlin.collections.listOf

/**
 * 新生儿添加member时，验证父母账号凭证的页面
 */
class NewbornParentVerifyActivity : RegisterActivity() {
    /**
     * Built on the first popToAuthenticate call and reused by every later call.
     */
    private var mToAuthenticateDialog: ToAuthenticateDialog? = null
    /**
     * Compared only with PAGE_FROM_H5_RE_AUTH and PAGE_FROM_NATIVE_ADD_MEMBER; any other value,
     * null included, makes handleParentVerifyComplete do nothing.
     */
    private var mPageFrom:String?=null
    /**
     * The child's values from the launching intent are held only to be sent in the Add_member
     * event after the Flutter password page succeeds; each is null when its extra is absent.
     */
    private var mChildMemberId:String?=null
    private var mChildIdType:String?=null
    private var mChildIdNumber:String?=null
    private var mChildCountry:String?=null
    private var mChildBirthDate:String?=null


    /**
     * A caller can supply its own prompt in the tips extra; null or empty falls back to the
     * default parent ID prompt.
     */
    override fun updatePagePrompt(textView: TextView) {
        val tips = intent.getStringExtra("tips")
        EvydLog.d("NewbornParentVerifyActivity", "income tips is $tips")
        if (!tips.isNullOrEmpty()) {
            textView.text = tips
        } else {
            textView.text = ResourceManager.getString(this, R.string.verify_parent_id_tips)
        }
    }

    /**
     * super.initData runs first, then the extras are cached. The analytics page names change only
     * for the two known flows, so any other page_from keeps the values the parent class set.
     */
    override fun initData() {
        super.initData()
        mPageFrom  = intent.getStringExtra(PAGE_FROM_KEY)
        mChildMemberId = intent.getStringExtra(INTENT_KEY_CHILD_MEMBER_ID)
        mChildIdType = intent.getStringExtra(INTENT_KEY_CHILD_ID_TYPE)
        mChildIdNumber = intent.getStringExtra(INTENT_KEY_CHILD_ID_NUMBER)
        mChildCountry = intent.getStringExtra(INTENT_KEY_CHILD_COUNTRY)
        mChildBirthDate = intent.getStringExtra(INTENT_KEY_CHILD_BIRTH_DATE)
        EvydLog.d(LOG_TAG, "mPageFrom:$mPageFrom")
        EvydLog.d(LOG_TAG, "mChildMemberId:$mChildMemberId")
        EvydLog.d(LOG_TAG, "mChildIdType:$mChildIdType")
        EvydLog.d(LOG_TAG, "mChildIdNumber:$mChildIdNumber")
        EvydLog.d(LOG_TAG, "mChildCountry:$mChildCountry")
        EvydLog.d(LOG_TAG, "mChildBirthDate:$mChildBirthDate")
        if (mPageFrom == PAGE_FROM_H5_RE_AUTH) {
            realPageName = "Parent_Authenticate_ID_page"
            moduleId = "Authentication"
            pageId = "Parent Authenticate ID"
        } else if (mPageFrom == PAGE_FROM_NATIVE_ADD_MEMBER) {
            realPageName = "Parent_ID_Verification"
            moduleId = "Add member"
            pageId = "Parent ID Verification"
        }

    }

    /**
     * Relabels the inherited ID type, ID number, birth date and country rows so they ask for the
     * parent's details.
     */
    override fun updateItemInfo() {
        type_tv_item_name.text =
            ResourceManager.getString(this, R.string.verify_parent_id_id_type)
        no_tv_item_name.text =
            ResourceManager.getString(this, R.string.verify_parent_id_id_number)
        date_item_container.findViewById<TextView>(R.id.tv_item_name).text =
            ResourceManager.getString(this, R.string.verify_parent_id_birth_date)

        country_tv_item_title.text =
            ResourceManager.getString(this, R.string.verify_parent_id_nationality)
    }

    /**
     * The arguments are not used; the observer only reacts to the checkParent response. Loading
     * stops on every response, but only a successful one acts. memberId is set, or left empty when
     * data is null. authStatus true opens the password page, and any other status with data shows
     * the authenticate dialog. A successful response with null data does nothing more.
     */
    override fun getObserverHandler(
        type: Int,
        id: String,
        country: CountryCodeModel?,
        birthDate: String
    ): Observer<Any> {
        return (SimpleObserverFactory.wrap<BaseBean<Model.CheckParentData>> {
            stopLoading()
            if (it.isSuccess) {
                EvydLog.d(LOG_TAG, "检查父母账号信息结果-->it.data=${it.data}")
                memberId = it.data?.memberId ?: ""
                val data = it.data
                if (data?.authStatus == true) {
                    openParentPasswordPage(data)
                } else if (data != null) {
                    popToAuthenticate(data)
                }
            }
        }) as Observer<Any>
    }

    private lateinit var mPwdPolicyDialog: PasswordPolicyDialog

    /**
     * The right button routes to authentication with the memberId field set just before by
     * getObserverHandler, not with data. If the cached dialog is already attached it is dismissed
     * first. show is then called only when it is not attached, under the tag new_born_parent_auth.
     */
    private fun popToAuthenticate(data:Model.CheckParentData) {
        if (mToAuthenticateDialog == null) {
            mToAuthenticateDialog = ToAuthenticateDialog.Builder().leftOpt(object : ToAuthenticateDialog.SimpleDialogListener {
                override fun onClick() {
                    mToAuthenticateDialog?.dismiss()
                }
            }, ResourceManager.getString(this, R.string.alert_not_auth_btn_cancel), ToAuthenticateDialog.TypeButton.DEFAULT_CORNER) // 定义左选项
                .rightOpt(object : ToAuthenticateDialog.SimpleDialogListener {
                    override fun onClick() {
                        //跳转去认证
                        ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                            .withString("memberId", memberId)
                            .withString("pageType", "from_parent_verify").navigation()
                        mToAuthenticateDialog?.dismiss()
                    }
                }, ResourceManager.getString(this, R.string.alert_not_auth_btn_auth), ToAuthenticateDialog.TypeButton.DEFAULT_SOLID) // 定义右选项
                .content(
                    ResourceManager.getString(this, R.string.alert_not_auth_tips) // 设置内容
                ).build() // 构建
        }
        //去认证弹窗
        if (mToAuthenticateDialog?.isAdded == true) {
            mToAuthenticateDialog?.dismissAllowingStateLoss()
        }
        EvydLog.d(LOG_TAG, "打开去认证弹窗")
        if (mToAuthenticateDialog != null && mToAuthenticateDialog?.isAdded != true) {
            mToAuthenticateDialog?.show(supportFragmentManager, "new_born_parent_auth")
        }
    }


    /**
     * The parent's UserInfo takes idType from the inherited type through getUserIdType, with
     * certificateStatus "1" and owner 0. The page opens for a result under
     * PASSWORD_POLICY_REQUEST_CODE, so a RESULT_OK from it reaches onActivityResult.
     */
    private fun openParentPasswordPage(data: Model.CheckParentData) {
        val userInfo = UserInfo()
        userInfo.idType = getUserIdType(type)
        userInfo.memberId = data.memberId
        userInfo.memberNickName = data.nickname
        userInfo.certificateStatus = "1"
        userInfo.owner = 0
        EvydLog.d(LOG_TAG,"跳转到父母输入密码界面(非密码策略弹窗)")
        ARouter.getInstance().build("/main/parent_password_enter")
            .withParcelable("data", userInfo)
            .navigation(this,PASSWORD_POLICY_REQUEST_CODE)
    }

    private fun openPwdPolicy(data: Model.CheckParentData) {
        val uuid = UUID.randomUUID().toString()
        val member =
            MemberBean(data.profilePicLink, null, null, if (data.authStatus == true) 1 else 0, null, data.nickname, data.memberId, 0)
        ARouter.getInstance().build("/main/pwd_policy")
            .withString("memberId", memberId)
            .withString("bizCode", bizCode)
            .withString("bizApiCode", bizApiCode)
            .withString("from", from)
            .withString("requestSource", requestSource)
            .withInt("today", today)
            .withInt("source", source)
            .withInt("forget", forget)
            .withInt("fetchMember", 0)
            .withString("pageFrom", FROM_NEWBORN_PARENT_VERIFY)
            .withString("uuid", uuid)
            .withSerializable("memberList", listOf(member) as Serializable)
            .navigation(this,PASSWORD_POLICY_REQUEST_CODE)
    }

    /**
     * Acts only on RESULT_OK for PASSWORD_POLICY_REQUEST_CODE with a non-null intent. Of the
     * extras read, only result decides anything, and true goes through the same
     * handleParentVerifyComplete used by the bus observer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PASSWORD_POLICY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null) return
            val result = data.getBooleanExtra("result", false)
            val resultMemberId = data.getStringExtra("memberId")
            val addInfo = data.getBooleanExtra("addInfo", false)
            val certificateStatus = data.getBooleanExtra("certificateStatus", false)
            val password = data.getStringExtra("password")
            val isForget = data.getBooleanExtra("isForget", false)

            EvydLog.d(LOG_TAG, "从密码策略回调，回调result:$result")
            if (result) {
                handleParentVerifyComplete()
            }
        }
    }

    /**
     * Shared end step of onActivityResult and the PARENT_VERIFY_BUS observer; its action depends
     * on mPageFrom.
     */
    private fun handleParentVerifyComplete() {
        if (mPageFrom == PAGE_FROM_H5_RE_AUTH) {
            EvydLog.d(LOG_TAG,"handleParentVerifyComplete-H5的重新认证，直接返回结果给H5")
            //h5的重新认证入口来的，直接回退到本页面，回传回去前发送事件给H5
            ActivityUtils.finishToActivity(this, false)
            LiveEventBus.get<Any>("Parent_Verification").post(true) //告知H5已验证成功，
            finish()
        } else if (mPageFrom == PAGE_FROM_NATIVE_ADD_MEMBER) {
            //原生添加member，父母验证通过后打开Flutter密码设置界面
            EvydLog.d(LOG_TAG, "handleParentVerifyComplete-原生添加member，打开flutter密码设置页")
            // Nothing is closed here; the Flutter page's callback closes the pages once a password
            // is set.
            openFlutterSetPwdPage()
        }
    }

    /**
     * A non-empty navTitle extra overrides the inherited title; a missing one becomes empty and
     * falls back.
     */
    override fun title(): String {
        val navTitle = intent.getStringExtra("navTitle") ?: ""
        if (navTitle?.isNotEmpty() == true) {
            return navTitle
        }
        return super.title()
    }

    /**
     * Maps the form's type code to the idType stored in UserInfo: 0 gives passport, 1 gives
     * icNumber, 2 gives birthCertificateId, and any other code also gives icNumber.
     */
    private fun getUserIdType(idType: Int): String {
        return when (idType) {
            0 -> {
                "passport"
            }
            1 -> {
                "icNumber"
            }
            2 -> {
                "birthCertificateId"
            }
            else -> {
                "icNumber"
            }
        }
    }

    /**
     * Builds the checkParent request body. Only passport, type 0, carries nationality, which is
     * null when country is null. A type outside 0 to 2 gets no idType, unlike getUserIdType, which
     * falls back to icNumber. For example, type 2, id "B1" and birthDate "d" give
     * {idType=birthCertificateId, idValue=B1, birthdate=d}.
     */
    override fun componentParams(
        type: Int,
        id: String,
        country: CountryCodeModel?,
        birthDate: String
    ): MutableMap<String, Any?> {
        val params = mutableMapOf<String, Any?>()
        when (type) {
            1 -> {
                params["idType"] = "icNumber"
            }
            0 -> {
                params["nationality"] = country?.code
                params["idType"] = "passport"
            }
            2 -> {
                params["idType"] = "birthCertificateId"
            }
        }
        params["idValue"] = id
        params["birthdate"] = birthDate
        return params
    }

    /**
     * The handler argument is shadowed by this class's own observer, so the response always goes
     * through getObserverHandler. The LiveData is observed with this activity as owner. The next
     * click event is uploaded as soon as the request starts, not when it returns.
     */
    override fun doNext(
        type: Int,
        id: String,
        birthDate: String,
        country: CountryCodeModel?,
        handler: Observer<Any>
    ) {
        startLoading()
        val handler = getObserverHandler(type, id, country, birthDate)
        val params = componentParams(type, id, country, birthDate)
        model.checkParent(params).observe(this, handler)
        uploadClickEvent("next", null)
    }

    /**
     * Registers the PARENT_VERIFY_BUS observer, tied to this activity's lifecycle, before the
     * inherited listeners are set.
     */
    override fun setListener() {
        registerParentVerifyResultObserve()
        super.setListener()
    }

    private fun registerParentVerifyResultObserve() {
        // ParentPasswordEnterActivity posts true here after a successful password check; any other
        // value is only logged.
        LiveEventBus.get(PARENT_VERIFY_BUS, Boolean::class.java).observe(this) {
            EvydLog.d(LOG_TAG, "PARENT_VERIFY_BUS收到消息，验证结果:$it")
            if (it == true) {
                //收到父母验证完成
                handleParentVerifyComplete()
            }
        }
    }

    /**
     * Only logs; this page takes no action on a password reset.
     */
    override fun onNewResetPwd(status: Boolean) {
          EvydLog.d("Add_member_bus_track","NewbornparentVerifyActivity_onNewResetPwd-->$status", null)
    }

    /**
     * Opens the Flutter password page in set_newborn_pwd mode. On success it closes the pages
     * above this one, posts an Intent on the Add_member bus and finishes this page. On failure
     * this page stays open.
     */
    private fun openFlutterSetPwdPage() {
        LoginNative.instance.openPasswordPage(
            false,
            "set_newborn_pwd",
            "",
            "identity",
            "",
            null,
            //设置密码页面直接跳进来的不需要该参数
            0,
            //设置密码页面不需要该参数
            "",
            false
        ) {
            EvydLog.d(LOG_TAG, "flutter密码设置界面回调，result为$it")
            if (it) {
                //flutter密码设置完成，直接关闭本页面以及父母校验页面
                ActivityUtils.finishToActivity(this, false)
                // Status 4 with the child's cached values, null where the launching intent had
                // none; the member ID goes out under memberId, not child_member_id as it came in.
                val intent = Intent()
                intent.putExtra("status",4)
                intent.putExtra("memberId", mChildMemberId)
                intent.putExtra("idType", mChildIdType)
                intent.putExtra("idNumber", mChildIdNumber)
                intent.putExtra("country", mChildCountry)
                intent.putExtra("birthDate", mChildBirthDate)
                EvydLog.d("Add_member_bus_track","NewbornParentVerifyActivity_openFlutterSetPwdPage-->post", null)
                LiveEventBus.get<Any>("Add_member").post(intent)
                finish()
            }
        }
    }

    private fun checkData(it: Intent?): Boolean {
        if (it?.extras != null && !it.extras!!.isEmpty) {
            return true
        }
        return false
    }

    /**
     * Keys and codes shared with the pages that launch this one and with
     * ParentPasswordEnterActivity, which posts on PARENT_VERIFY_BUS.
     */
    companion object {
        const val INTENT_KEY_CHILD_MEMBER_ID = "child_member_id"
        const val INTENT_KEY_CHILD_ID_TYPE = "idType"
        const val INTENT_KEY_CHILD_ID_NUMBER = "idNumber"
        const val INTENT_KEY_CHILD_COUNTRY = "country"
        const val INTENT_KEY_CHILD_BIRTH_DATE = "birthDate"
        /**
         * Used for the parent password page request and checked in onActivityResult.
         */
        const val PASSWORD_POLICY_REQUEST_CODE = 10086
        const val PAGE_FROM_KEY = "page_from"
        const val FROM_NEWBORN_PARENT_VERIFY = "from_newborn_parent_verify"
        const val PAGE_FROM_H5_RE_AUTH = "h5_re_auth"
        const val PAGE_FROM_NATIVE_ADD_MEMBER = "native_add_member"
        const val PARENT_VERIFY_BUS = "parent_verify_bus"
        const val LOG_TAG = "NewbornParentVerifyActivity_LOG"
        const val bizCode = "AUTO"
        const val bizApiCode = "verify_parent_info"
        const val from = "parent_verify"
        const val today = 1
        const val forget = 1
        const val source = 1
        const val requestSource = ""
    }
}
