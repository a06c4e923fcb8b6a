/*
 * Lets the user enter a new password twice, checks the pair, encrypts it and submits it through
 * PasswordViewModel, then moves on according to a page type read from the launching Intent.
 * initData reads the Intent extras and builds the view models, and initView looks up the views;
 * setListener reads both sets of lateinit fields, so it needs them assigned first. After a
 * successful submit, the screen shows a success dialog and then either fetches a token (when scene
 * is positive) or navigates on. Results leave the screen as LiveEventBus posts on "Set_Password"
 * or "Forgot_password", or as an activity result.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.FieldEncryption
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.view.PwdFrameView
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.SignUpHandler
import egnc.moh.obdetia.login.vm.SceneViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.PwdCheckFormatView
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import egnc.moh.obdetia.nativeLib.viewmodel.PasswordViewModel

class ResetPasswordActivity : SceneActivity() {
    /**
     * Nullable and always reached through ?., so observeInputState treats a missing checker as an
     * invalid password and keeps confirm disabled.
     */
    private var mPwdCheckView: PwdCheckFormatView? = null
    private lateinit var mPwdNewView: PwdFrameView// New Password
    private lateinit var mConfrimLb: LoadingButton
    private lateinit var mPwdConfirmView: PwdFrameView// Confirm Password
    private lateinit var mPwdVm: PasswordViewModel
    private lateinit var sceneModel: SceneViewModel
    /**
     * Holds one of the companion Type_ values; it picks the toolbar title, the analytics scene,
     * where success leads and how back is handled.
     */
    private lateinit var mPageType: String
    private lateinit var mAuthenticateType: String
    private lateinit var mAuthenticateLogId: String
    private lateinit var mEmailRecordId: String
    private lateinit var mMemberId: String
    /**
     * Plain old password from the Intent; confirmPwd encrypts it only when it is non-empty, so an
     * empty value is sent as is.
     */
    private lateinit var mOldPwd: String

    private lateinit var mExamplePwdTv: TextView
    private lateinit var mPwdNewTipTv: TextView
    private lateinit var mPwdConfirmTv: TextView

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_password
    }

    override fun initData() {
        super.initData()
        // If the extra is missing, the screen falls back to the reset-by-email mode.
        mPageType = intent.getStringExtra(Type)?: Type_Reset_Pwd
        // Missing extras become empty strings, so setPassword always gets non-null arguments.
        mAuthenticateType = intent.getStringExtra(AUTHENTICATE_TYPE)?: ""
        mAuthenticateLogId = intent.getStringExtra(AUTHENTICATE_LOG_ID)?: ""
        mEmailRecordId = intent.getStringExtra(EMAIL_RECORD_ID)?: ""
        mMemberId = intent.getStringExtra(MEMBER_ID)?: ""
        mOldPwd = intent.getStringExtra(OLD_PWD)?: ""
        // Both view models use the application-level factory and are scoped to this activity, so
        // they survive configuration changes.
        mPwdVm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(PasswordViewModel::class.java)
        sceneModel =
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(
                SceneViewModel::class.java)
    }

    override fun initView() {
        super.initView()
        mPwdNewView = findViewById(R.id.view_pwd_new)
        mPwdCheckView = findViewById(R.id.view_pwd_check)
        mPwdConfirmView = findViewById(R.id.view_pwd_confirm)
        mConfrimLb = findViewById(R.id.lb_confirm)
        mExamplePwdTv = findViewById(R.id.tv_pwd_example)
        mPwdNewTipTv = findViewById(R.id.tv_pwd_new)
        mPwdConfirmTv = findViewById(R.id.tv_pwd_confirm)
    }

    private fun loadPage() {
        val resetRequest = ResourceManager.getString(this, R.string.reset_pwd_tips)
        // Hides the example line when the localized tip is empty; an empty string is still
        // assigned to the text just below.
        if (TextUtils.isEmpty(resetRequest)) {
            mExamplePwdTv.visibility = View.GONE
        } else {
            mExamplePwdTv.visibility = View.VISIBLE
        }
        mExamplePwdTv.text = resetRequest
        mPwdNewTipTv.text = ResourceManager.getString(this, R.string.new_password)
        mPwdConfirmTv.text = ResourceManager.getString(this, R.string.confirm_password)
        mPwdNewView.setHint(ResourceManager.getString(this, R.string.reset_passwd_hint))
        mPwdConfirmView.setHint(ResourceManager.getString(this, R.string.reset_passwd_hint))
        mConfrimLb.text = ResourceManager.getString(this, R.string.confirm)
    }

    override fun setListener() {
        super.setListener()
        loadPage()
        registerGetTokenObserve()
        // The format checker gets the new text before the button state is recomputed, so
        // getCurrentState reflects the latest input.
        mPwdNewView.onChangeText {
            mPwdCheckView?.onChangeContent(it)
            observeInputState()
        }

        mPwdConfirmView.onChangeText {
            observeInputState()
        }

        // Any type other than set or change-by-old-password, including Type_Reset_By_Auth, gets
        // the reset title.
        if(mPageType == Type_Set_Pwd) {
            viewContainer.getToolbar()
                .setTitle(ResourceManager.getString(this, R.string.set_password))
        } else if(mPageType == Type_Reset_By_Old_Pwd) {
            viewContainer.getToolbar()
                .setTitle(ResourceManager.getString(this, R.string.change_password))
        } else {
            viewContainer.getToolbar()
                .setTitle(ResourceManager.getString(this, R.string.reset_password))
        }
        // The toolbar back arrow records a click event, then leads to the same confirmation as the
        // system back key.
        viewContainer.getToolbar().setNavigationOnClickListener {
            uploadClickEvent("back", null)
            reminderDialog()
        }

        mConfrimLb.setOnClickListener {
            confirmPwd()
        }
        mPwdNewView.setFocus(true)
    }

    private fun confirmPwd() {
        val map = mutableMapOf<String, String>()
        // Analytics knows only two scenes, so every type except Type_Set_Pwd is reported as
        // "resetPwd".
        if(mPageType == Type_Set_Pwd) {
            map["scene"] = "setPwd"
        } else {
            map["scene"] = "resetPwd"
        }
        uploadClickEvent("confirm", map)
        // A plain string comparison, made before any encryption or network call; a mismatch only
        // shows a toast and leaves the button usable.
        if(mPwdNewView.getText() != mPwdConfirmView.getText()) {
            EvydToast.showShort(ResourceManager.getString(this, R.string.passwd_not_match))
            return
        }
        // The encryption result may be null; it is replaced by an empty string when passed to
        // setPassword.
        val newPwd = FieldEncryption.encryption(mPwdNewView.getText())
        var oldPwd = mOldPwd
        if (!TextUtils.isEmpty(mOldPwd)) {
            oldPwd = FieldEncryption.encryption(mOldPwd)
        }
        // Loading starts before the request and stops in the observer as soon as a response
        // arrives, whatever its outcome.
        mConfrimLb.startLoading()
        mPwdVm.setPassword(mPageType, mMemberId, oldPwd, newPwd?: "", mAuthenticateLogId, mAuthenticateType, mEmailRecordId)
            .observe(this, SimpleObserverFactory.wrap {
                mConfrimLb.stopLoading()
                uploadResponseEvent("confirm", map, it)
                if (it.isSuccess()) {
                    // A successful response with data false means the server refused the change;
                    // its message is shown and the screen stays open.
                    if (it.data) {
                        handlePwdSuccess()
                    } else {
                        EvydToast.showShort(it.msg)
                    }
                }
            })
    }

    private fun handlePwdSuccess() {
        // Setting a password skips the success dialog and reports completion at once; all other
        // types show the dialog first.
        if(mPageType == Type_Set_Pwd) {
            goIndex()
        } else {
            setPwdSuccess()
        }
    }

    private fun setPwdSuccess() {
        val title = if(mPageType == Type_Set_Pwd) {
            ResourceManager.getString(this, R.string.set_success_tips)
        } else if(mPageType == Type_Reset_By_Old_Pwd) {
            ResourceManager.getString(this, R.string.change_success_tips)
        } else {
            ResourceManager.getString(this, R.string.reset_success_tips)
        }

        SimpleDialog.Builder()
            .markResource(R.mipmap.ic_reset_success)
            .title(title)
            .isSingleOpt(true)
            .singleOpt(object : SimpleDialog.SimpleDialogListener {
                override fun onClick() {
                    // scene comes from SceneActivity; a positive value means a token must be
                    // fetched before leaving, otherwise the screen moves on directly.
                    if(scene > 0) {
                        getToken()
                    } else {
                        handleToNext()
                    }
                }
            }, ResourceManager.getString(this, R.string.ok), SimpleDialog.TypeButton.DEFAULT_SOLID)
            .build().show(supportFragmentManager, "reset_success")
    }

    private fun getToken() {
        // Switches the container to its loading view and restores the content view when any
        // response arrives; only a successful result is passed to SignUpHandler.
        viewContainer.multiStateView.setMode(0)
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        val map = mutableMapOf<String, Any>()
        map["sceneCode"] = scene
        sceneModel.getToken(map).observe(this@ResetPasswordActivity, SimpleObserverFactory.wrap {
            viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
            if (it.isSuccess()) {
                SignUpHandler.handleStatus(it.data)
            }
        })
    }

    private fun registerGetTokenObserve() {
        // Lifecycle-bound listener: a true post on "Set_Password_Token" triggers getToken, but
        // only while scene is positive.
        LiveEventBus.get("Set_Password_Token", Boolean::class.java).observe(this) {
            if(it && scene > 0) {
                getToken()
            }
        }
    }

    private fun handleToNext() {
        // Set goes to goIndex, change-by-old-password returns a result of true, and every other
        // type goes back to login.
        if(mPageType == Type_Set_Pwd) {
            goIndex()
        } else if(mPageType == Type_Reset_By_Old_Pwd) {
            goActivityResult(true)
        } else {
            goLogin()
        }
    }

    private fun goIndex() {
        EvydLog.d("Set_Password_Bus_Tracker", "ResetPasswordActivity goIndex post true")
        // Completion posts true on "Set_Password", and handleBackOpt posts false on the same
        // channel, so the listener can tell finishing from giving up.
        LiveEventBus.get<Any>("Set_Password").post(true)
    }


    private fun goLogin() {
        EvydLog.d("Forgot_Password_Bus_Tracker", "ResetPasswordActivity goLogin post true")
        LiveEventBus.get<Any>("Forgot_password").post(true)
    }

    private fun goActivityResult(status: Boolean) {
        val intent = Intent()
        intent.putExtra("status", status)
        // Always RESULT_OK; the "status" extra carries the real outcome: true after a successful
        // change, false when the user leaves.
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun observeInputState() {
        // Enabled only when the confirm field is non-empty and the checker accepts the new
        // password. For example, a new password that fails the format rule keeps the button off
        // even if both fields match, because matching is checked only in confirmPwd.
        mConfrimLb.isEnable = !TextUtils.isEmpty(mPwdConfirmView.getText()) && mPwdCheckView?.getCurrentState() ?: false
    }

    private fun reminderDialog() {
        // Changing with the old password exits at once without a prompt; the other modes ask for
        // confirmation first.
        if(mPageType == Type_Reset_By_Old_Pwd) {
            goActivityResult(false)
        } else if(mPageType == Type_Set_Pwd) {
            showBackTipDialog(R.mipmap.dialog_authen_icon,
                ResourceManager.getString(this, R.string.set_pwd_not_complete_tips),
                "",
                ResourceManager.getString(this, R.string.give_up),
                ResourceManager.getString(this, R.string.continue_text),
                SimpleDialog.TypeButton.DEFAULT_CORNER,
                SimpleDialog.TypeButton.DEFAULT_SOLID
            )
        } else {
            showBackTipDialog(R.mipmap.dialog_authen_icon,
                ResourceManager.getString(this, R.string.reset_password),
                ResourceManager.getString(this, R.string.reset_pwd_not_complete_tips),
                ResourceManager.getString(this, R.string.confirm),
                ResourceManager.getString(this, R.string.cancel),
                SimpleDialog.TypeButton.DEFAULT_CORNER,
                SimpleDialog.TypeButton.DEFAULT_SOLID
            )
        }
    }

    /**
     * Runs from the dialog's left button. Change mode returns a false result, reset-by-email
     * simply finishes, and every other type posts false on "Set_Password" without finishing here.
     */
    private fun handleBackOpt() {
        if(mPageType == Type_Reset_By_Old_Pwd) {
            goActivityResult(false)
        } else if(Type_Reset_Pwd == mPageType) {
            finish()
        } else {
            EvydLog.d("Set_Password_Bus_Tracker", "ResetPasswordActivity handleBackOpt post false")
            LiveEventBus.get<Any>("Set_Password").post(false)
        }
    }

    private fun showBackTipDialog(
        resourceIcon: Int,
        title: String,
        content: String,
        leftText: String,
        rightText: String,
        leftType: SimpleDialog.TypeButton,
        rightType: SimpleDialog.TypeButton
    ) {
        // The left button carries the leave action through handleBackOpt; the right button's
        // listener does nothing beyond what the dialog itself does on a click.
        var builder = SimpleDialog.Builder()
            .title(title)
            .content(content)
            .leftOpt(
                object : SimpleDialog.SimpleDialogListener {
                    override fun onClick() {
                        handleBackOpt()
                    }
                }, leftText, leftType
            ).rightOpt(
                object : SimpleDialog.SimpleDialogListener {
                    override fun onClick() {
                    }
                }, rightText, rightType
            )
        builder.markResource(resourceIcon)
        builder.build().show(supportFragmentManager, "simpleDialog")
    }

    companion object {
        /**
         * Keys for Intent extras that initData reads.
         */
        const val Type = "type"
        const val OLD_PWD = "old_pwd"
        const val MEMBER_ID = "member_id"
        /**
         * Page type values, compared with mPageType throughout the activity.
         */
        const val Type_Reset_Pwd = "reset_certified_pwd_by_email"
        const val Type_Set_Pwd = "set_certified_pwd"
        const val Type_Set_Newborn_Pwd = "set_newborn_pwd"
        const val Type_Reset_By_Old_Pwd = "reset_certified_pwd_by_old_pwd"
        const val Type_Reset_By_Auth = "reset_certified_pwd_by_auth"

        const val AUTHENTICATE_TYPE = "authenticateType"
        const val AUTHENTICATE_LOG_ID = "authenticateLogId"
        const val EMAIL_RECORD_ID = "emailRecordId"
        const val AUTH_IDENTITY = "identity"
        const val AUTH_NAM = "nam"
    }

    override fun isTitleBarEnable(): Boolean {
        return true
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.reset_password)
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }

    /**
     * super is not called, so the system back key never closes the screen directly; it always goes
     * through reminderDialog.
     */
    override fun onBackPressed() {
        reminderDialog()
    }
}
