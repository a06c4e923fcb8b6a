/*
 * Shows a full-screen dialog that holds up an action for the current member until the user
 * authenticates, completes missing details, or enters the member password, depending on the policy
 * type. Callers must call configData and configBusinessParams before the dialog is first shown,
 * and may call setPolicyType and setOnOptListener, because onCreate reads the member list, ids and
 * flags that those calls set. onCreate builds the window, renderViewByPolicyType inflates the
 * content for the current type and binds its views, initData fills their texts, and setListener
 * wires the buttons and the member list. Picking another member asks the server whether a password
 * check is needed and passes the answer to the listener, while the password branch posts an
 * encrypted password and reports success through onNext.
 */
package egnc.moh.base.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import egnc.moh.base.R
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.FieldEncryption
import egnc.moh.base.web.manager.switchMember.adapter.SwitchMemberAdapter
import egnc.moh.base.web.manager.switchMember.bean.CheckPwdModel
import egnc.moh.base.web.manager.switchMember.bean.MemberBean
import egnc.moh.base.web.manager.switchMember.interfaces.OnMemberOptListener
import egnc.moh.base.web.manager.switchMember.services.SwitchMemberServices
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/**
 * Dialog that puts a member header (avatar, name, verification icon, optional member switcher)
 * above a content area whose layout depends on mPolicyType; results go out only through
 * mOnOptListener.
 */
@SuppressLint("MissingInflatedId")
class PasswordPolicyDialog(context: Context) :
    Dialog(context, R.style.Custom_Dialog_Style) {

    /**
     * Both are sent with the password check only when non-empty; they are lateinit, so
     * configBusinessParams must run before a check is sent.
     */
    private lateinit var mFrom: String
    private lateinit var mRequestSource: String
    /**
     * Only a value of 1 lets the user open the member switcher, and only when there is more than
     * one member; see isSingleMember.
     */
    private var mSource: Int = 0
    /**
     * A value of 1 shows the forgot-password link in the password layout; any other value hides
     * it.
     */
    private var mForget: Int = 0
    /**
     * A value of 1 shows the skip-password row; any other value hides it and forces isChecked to
     * false, so ignorePwd is sent as false.
     */
    private var mToday: Int = 0

    private lateinit var mNickNameTv: TextView
    private lateinit var mProfileIv: ImageView
    private lateinit var mAuthStateIv: ImageView
    private lateinit var mLeftOptTv: TextView
    private lateinit var mRightOptTv: LoadingButton

    private lateinit var mContentFl: FrameLayout

    //账户切换
    private lateinit var mMemberContentLl: LinearLayout
    private lateinit var mMemberRv: RecyclerView

    //loading
    private lateinit var mLoadingLl: LinearLayout
    private lateinit var mMemberId: String
    private lateinit var mMemberList: List<MemberBean>
    private lateinit var mBizCode: String
    private lateinit var mBizApiCode: String

    /**
     * Decides both the inflated content layout and the texts set in initData; it defaults to
     * authentication when setPolicyType is not called.
     */
    private var mPolicyType: PolicyType = PolicyType.authentication

    //密码策略
    private lateinit var mMarkIv: ImageView
    private lateinit var mDescTv: TextView

    //密码输入框
    private lateinit var mPasswordEt: PwdFrameView
    private lateinit var mForgotTv: TextView
    private lateinit var mErrorFormatLl: LinearLayout
    private lateinit var mWithoutPwdIv: ImageView
    private lateinit var mPwdTv: TextView
    private lateinit var mErrorFormatTv: TextView
    private lateinit var mWithoutPwdLl: LinearLayout

    /**
     * Sent as ignorePwd with the password check; it starts true and is flipped by tapping the
     * checkbox image.
     */
    private var isChecked = true

    private var mOnOptListener: OnMemberOptListener? = null

    enum class PolicyType {
        authentication,//强制认证
        supplement,//强制补充
        password//输入密码
    }

    /**
     * The content must be rendered before initData, because initData writes to views that only the
     * current type's layout binds; setListener needs configData to have run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_password_policy)
        // Makes the window fill the screen with no dimming, so the layout draws its own backdrop.
        val dialogWindow = getWindow()
        dialogWindow?.let {
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = lp
            it.setGravity(Gravity.CENTER)
            it.setDimAmount(0f)
        }
        setCanceledOnTouchOutside(false)
        initView()
        initData()
        setListener()
    }

    /**
     * Views are hidden here so that the member list and the loading overlay start closed; the
     * content area is then filled for the current type.
     */
    private fun initView() {
        mNickNameTv = findViewById(R.id.tv_nickname)
        mProfileIv = findViewById(R.id.iv_avator)
        mAuthStateIv = findViewById(R.id.iv_auth_state)
        mLeftOptTv = findViewById(R.id.tv_left_opt)
        mRightOptTv = findViewById(R.id.tv_right_opt)
        mContentFl = findViewById(R.id.fl_content)
        mMemberContentLl = findViewById(R.id.ll_member_list)
        mMemberRv = findViewById(R.id.rv_member)
        mMemberContentLl.visibility = View.GONE
        mLoadingLl = findViewById(R.id.ll_loading)
        mLoadingLl.visibility = View.GONE
        renderViewByPolicyType()
    }

    fun setPolicyType(type: PolicyType) {
        mPolicyType = type
    }

    /**
     * Clears the frame first, so calling it again from updateView replaces the content instead of
     * stacking layouts. Only the views of the chosen branch are bound, so the other branch's
     * lateinit views stay unset until that type is rendered.
     */
    private fun renderViewByPolicyType() {
        mContentFl.removeAllViews()
        val view = when (mPolicyType) {
            PolicyType.authentication, PolicyType.supplement -> {
                val v =
                    LayoutInflater.from(context).inflate(R.layout.view_un_auth, mContentFl, false)
                mMarkIv = v.findViewById(R.id.iv_mark)
                mDescTv = v.findViewById(R.id.tv_desc)
                v
            }
            PolicyType.password -> {
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.view_fill_password, mContentFl, false)
                mForgotTv = v.findViewById(R.id.tv_forgot_pwd)
                mPasswordEt = v.findViewById(R.id.view_pwd_frame)
                mErrorFormatLl = v.findViewById(R.id.ll_format_error)
                mWithoutPwdIv = v.findViewById(R.id.iv_check_protocol)
                mPwdTv = v.findViewById(R.id.tv_pwd)
                mErrorFormatTv = v.findViewById(R.id.tv_format_error)
                mWithoutPwdLl = v.findViewById(R.id.ll_protocol)

                val viewAuthAgreement = v.findViewById<TextView>(R.id.tv_auth_agreement)
                viewAuthAgreement.text = ResourceManager.getString(
                    context,
                    R.string.without_further_password
                )

                mForgotTv.typeface = Typeface.SANS_SERIF
                mForgotTv.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                mForgotTv.paint.isAntiAlias = true
                //处理选中状态
                handleAuthChecked()
                mForgotTv.setOnClickListener {
                    mOnOptListener?.onForgot()
                }
                mWithoutPwdIv.setOnClickListener {
                    isChecked = !isChecked
                    handleAuthChecked()
                }

                // Any edit clears a shown error, so a message from a failed check disappears as
                // soon as the user types again.
                mPasswordEt.onChangeText {
                    if (mPasswordEt.isShowError() || mErrorFormatLl.visibility != View.INVISIBLE) {
                        mErrorFormatLl.visibility = View.INVISIBLE
                        mPasswordEt.isShowError(false)
                    }
                }

                if (mToday == 1) {
                    mWithoutPwdLl.visibility = View.VISIBLE
                } else {
                    mWithoutPwdLl.visibility = View.GONE
                    isChecked = false
                }

                if (mForget == 1) {
                    mForgotTv.visibility = View.VISIBLE
                } else {
                    mForgotTv.visibility = View.GONE
                }
                v
            }
        }
        mContentFl.addView(view)
    }

    private fun handleAuthChecked() {
        if (isChecked) {
            mWithoutPwdIv.setImageResource(R.mipmap.ic_protocol_checked)
        } else {
            mWithoutPwdIv.setImageResource(R.mipmap.ic_protocol_unchecked)
        }
    }

    /**
     * Must match the layout bound by the last renderViewByPolicyType call; for example, password
     * mode writes to mPwdTv, which the authentication layout never binds.
     */
    private fun initData() {
        when (mPolicyType) {
            PolicyType.authentication -> {
                mDescTv.text =
                    ResourceManager.getString(context, R.string.please_auth_first)
                updateConfirmButton(
                    ResourceManager.getString(context, R.string.authenticate)
                )
                mMarkIv.setImageResource(R.mipmap.ic_authenticate)
            }
            PolicyType.supplement -> {
                mDescTv.text =
                    ResourceManager.getString(context, R.string.please_complete_bn)
                updateConfirmButton(
                    ResourceManager.getString(context, R.string.goto_complete)
                )
                mMarkIv.setImageResource(R.mipmap.ic_info)
            }
            PolicyType.password -> {
                mForgotTv.text = ResourceManager.getString(context, R.string.forgot)
                mPwdTv.text = ResourceManager.getString(context, R.string.password)
                mPasswordEt.setHint(
                    ResourceManager.getString(
                        context, R.string.input_member_pwd
                    )
                )
                updateConfirmButton(
                    ResourceManager.getString(context, R.string.confirm)
                )
            }
        }
        mLeftOptTv.text = ResourceManager.getString(context, R.string.cancel)
    }

    /**
     * The authentication and supplement types use this label for the right button, which leads to
     * onNext, and the password type uses it for the button that starts the check.
     */
    private fun updateConfirmButton(text: String) {
        mRightOptTv.setBackgroundResource(R.drawable.shape_r20_cff295c58_ns_base)
        mRightOptTv.text = text
    }

    /**
     * Back-press cancellation reaches this override and notifies the listener; the Cancel button
     * calls dismiss and notifies directly, so each path reports onCancel once.
     */
    override fun cancel() {
        super.cancel()
        mOnOptListener?.onCancel()
    }

    private fun setListener() {
        mLeftOptTv.setOnClickListener {
            dismiss()
            mOnOptListener?.onCancel()
        }

        mRightOptTv.setOnClickListener {
            handleRightClick()
        }

        // The nickname acts as the switcher toggle; tapping it again hides the list.
        mNickNameTv.setOnClickListener {
            //只有一个账号,非切换账号场景禁止切换
            if (!isSingleMember()) {
                if (mMemberContentLl.visibility == View.GONE) {
                    mMemberContentLl.visibility = View.VISIBLE
                } else {
                    mMemberContentLl.visibility = View.GONE
                }
            }
        }

        // The adapter's selection is the index of the current member, or -1 when the id is not in
        // the list, in which case setUserInfo leaves the header unchanged.
        mMemberRv.layoutManager = LinearLayoutManager(context)
        val adapter = SwitchMemberAdapter(mMemberId)
        adapter.mSelectItem = getIndexByMemberId(mMemberId)
        adapter.mDataList = mMemberList
        adapter.mMemberType =
            SwitchMemberAdapter.MemberShowType.view
        adapter.mOnItemClickListener = object : SwitchMemberAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                handleChangeMember(position)
            }
        }
        mMemberRv.adapter = adapter
        setUserInfo(adapter.mSelectItem)
    }

    /**
     * Out-of-range positions, including -1 from getIndexByMemberId, leave the header as it is. The
     * avatar is only loaded when imgFile is non-empty, so an earlier image can stay.
     */
    private fun setUserInfo(position: Int) {
        if (position < 0 || position >= mMemberList.size) {
            return
        }
        val bean = mMemberList[position]
        if (!bean.imgFile.isNullOrEmpty()) {
            Glide.with(context).load(bean.imgFile).into(mProfileIv)
        }
        mNickNameTv.text = getDisplayName(bean)
        if (bean.certificateStatus == 1) {
            mAuthStateIv.setImageResource(R.mipmap.ic_valifyed_base)
        } else {
            mAuthStateIv.setImageResource(R.mipmap.ic_un_valify_base)
        }
        // A down arrow marks the name as tappable only when switching is allowed; otherwise any
        // drawable is removed.
        if (!isSingleMember()) {
            mNickNameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ResourcesCompat.getDrawable(
                    context.resources,
                    R.mipmap.ic_down_arrow_base,
                    null
                ),
                null
            );
        } else {
            mNickNameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                null
            );
        }
    }

    /**
     * The nickname is used unless it is empty or equals "null" in any letter case; for example
     * "NULL" falls back to name, and a null name shows as the text "null" through the string
     * template.
     */
    private fun getDisplayName(memberBean: MemberBean): String {
        return if (!TextUtils.isEmpty(memberBean.nickName)
            && memberBean.nickName!!.lowercase(Locale.getDefault()) != "null"
        ) memberBean.nickName!! else "${memberBean.name}"
    }

    /**
     * Choosing the current member just closes the list. For another member it shows the overlay,
     * asks the server whether a password check is needed, and on a successful body hands its data
     * to onSwitchMember, leaving the dialog open.
     */
    private fun handleChangeMember(position: Int) {
        if (position < 0 || position > mMemberList.size) {
            return
        }
        val newMemberId = mMemberList[position].memberId
        if (newMemberId == mMemberId) {
            mMemberContentLl.visibility = View.GONE
            return
        }
        showLoading()
        val service = ApiClient.create(SwitchMemberServices::class.java)
        val hashMap = hashMapOf<String, Any>()
        hashMap["bizCode"] = mBizCode
        hashMap["bizApiCode"] = mBizApiCode
        hashMap["memberId"] = newMemberId ?: "";
        service.needCheckPwd(hashMap).enqueue(object : Callback<egnc.moh.base.model.BaseBean<CheckPwdModel>> {
            override fun onResponse(
                call: Call<BaseBean<CheckPwdModel>>,
                response: Response<BaseBean<CheckPwdModel>>
            ) {
                // The overlay is hidden on every response and on failure; the list stays open
                // unless the body reports success.
                hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()!!
                    if (body.isSuccess()) {
                        mMemberContentLl.visibility = View.GONE
                        mOnOptListener?.onSwitchMember(body.data!!)
                    }
                }
            }

            override fun onFailure(call: Call<egnc.moh.base.model.BaseBean<CheckPwdModel>>, t: Throwable) {
                hideLoading()
            }
        })
    }

    /**
     * The authentication and supplement types need no input here, so they report onNext with an
     * empty string and let the listener act.
     */
    private fun handleRightClick() {
        if (mPolicyType == PolicyType.password) {
            handleCheckPwd()
        } else
            mOnOptListener?.onNext("")
    }

    @SuppressLint("HardwareIds")
    private fun handleCheckPwd() {
        // An empty password is stopped locally with the generic error text, and no request is
        // sent.
        val pwd = mPasswordEt.getText()
        if (TextUtils.isEmpty(pwd)) {
            mPasswordEt.isShowError(true)
            mErrorFormatTv.text = context.getString(
                R.string.businessWidget_switchMember_alert_tips_pwdErr
            )
            mErrorFormatLl.visibility = View.VISIBLE
            return
        }
        mRightOptTv.startLoading()
        val service = ApiClient.create(SwitchMemberServices::class.java)
        val hashMap = hashMapOf<String, Any?>()
        hashMap["bizCode"] = mBizCode
        hashMap["bizApiCode"] = mBizApiCode
        hashMap["memberId"] = mMemberId
        hashMap["ignorePwd"] = isChecked
        // The password is encrypted before sending, but onNext later receives the plain text typed
        // by the user.
        hashMap["password"] = FieldEncryption.encryption(pwd)
        if (!TextUtils.isEmpty(mFrom)) {
            hashMap["from"] = mFrom
        }
        if (!TextUtils.isEmpty(mRequestSource)) {
            hashMap["requestSource"] = mRequestSource;
        }
        service.checkPwd(hashMap).enqueue(object : Callback<egnc.moh.base.model.BaseBean<Any?>> {
            override fun onResponse(
                call: Call<BaseBean<Any?>>,
                response: Response<BaseBean<Any?>>
            ) {
                // A body code of 401 logs the account out and returns before the rest of the
                // response is handled.
                val body = response.body()
                if (body != null && body.code == 401) {
                    AccountManager.getInstance().logout()
                    return
                }
                mRightOptTv.stopLoading()
                if (response.isSuccessful) {
                    val body = response.body()!!
                    // Success passes the typed password to onNext. A failure shows the server's
                    // msg under the field and marks it as an error until the next edit.
                    if (body.isSuccess()) {
                        mOnOptListener?.onNext(pwd ?: "")
                    } else {
                        mErrorFormatTv.text = body.msg
                        mErrorFormatLl.visibility = View.VISIBLE
                        mPasswordEt.isShowError(true)
                    }
                }
            }

            override fun onFailure(call: Call<egnc.moh.base.model.BaseBean<Any?>>, t: Throwable) {
                mRightOptTv.stopLoading()
            }
        })
    }

    /**
     * Linear scan returning the first position whose memberId matches; for example, the id of the
     * third member gives 2, and an unknown id gives -1.
     */
    private fun getIndexByMemberId(memberId: String): Int {
        var index = 0
        for (model in mMemberList) {
            if (model.memberId == memberId) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * True (switching blocked) when there are zero or one members, or when mSource is not 1; for
     * example, three members with source 1 gives false.
     */
    private fun isSingleMember() = mMemberList.size <= 1 || mSource != 1

    //memberId:当前账号的memberId
    //list:账号列表
    fun configData(memberId: String, list: List<MemberBean>) {
        mMemberId = memberId
        mMemberList = list
    }

    /**
     * Must also be called before showing; today, source and forget default to 0, which hides the
     * skip row, blocks switching and hides the forgot link.
     */
    fun configBusinessParams(
        bizCode: String,
        bizApiCode: String,
        from: String,
        requestSource: String,
        today: Int = 0,
        source: Int = 0,
        forget: Int = 0
    ) {
        mBizCode = bizCode
        mBizApiCode = bizApiCode
        mFrom = from
        mRequestSource = requestSource
        mSource = source
        mForget = forget
        mToday = today
    }

    fun setOnOptListener(listener: OnMemberOptListener) {
        mOnOptListener = listener
    }

    /**
     * Re-renders an already created dialog for a new member and type. The header is updated first,
     * then the content is rebuilt and filled in the same order onCreate uses.
     */
    fun updateView(memberId: String, policyType: PolicyType) {
        mMemberId = memberId
        mPolicyType = policyType
        setUserInfo(getIndexByMemberId(memberId))
        renderViewByPolicyType()
        initData()
    }

    /**
     * Shows the animated GIF overlay during a member-switch request; hideLoading only hides it and
     * leaves the animation loaded.
     */
    private fun showLoading() {
        val ivLoading: ImageView = mLoadingLl.findViewById(R.id.iv_loading)
        Glide.with(context).asGif().load(R.mipmap.loading_n).into(ivLoading)
        mLoadingLl.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        mLoadingLl.visibility = View.GONE
    }

}
