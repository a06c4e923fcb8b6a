/*
 * Offers to turn on biometric login and reports the outcome as a status code: 0 for enabled, 1 for
 * skipped, -1 for unavailable. Intent flags decide whether a skip action is shown, which prompt
 * text appears, and whether a successful scan is first synced to the server through
 * BiometricSettingSyncModel. Every outcome goes through setDataForH5. That method either posts the
 * status on the "Pwd_Policy" LiveEventBus channel or returns it as the "auth_status" activity
 * result and closes. Which of the two happens depends on the from_page extra.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.DeviceUtils
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.CryptographyManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.utils.FieldEncryption
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.vm.BiometricSettingSyncModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.utils.SimpleEnterUtils

class BiometricRecognizeAuthenticationActivity : SimpleStateActivity() {

    private lateinit var tv_user_id: TextView
    private lateinit var iv_icon: ImageView
    private lateinit var tv_user_prompt: TextView
    private lateinit var btn_login: LoadingButton
    /**
     * When true, the user-ID prompt text is chosen over the password prompt text.
     */
    private var isGlide = false
    private var showSkip = true
    private lateinit var syncModel: BiometricSettingSyncModel
    /**
     * When true, a successful biometric scan calls toSync before reporting 0, instead of reporting
     * right away.
     */
    internal var isSync = false
    /**
     * Only the value "from_pwd_policy" changes behavior: results are then posted on the event bus
     * rather than returned.
     */
    private var mFromPage = ""

    override fun initData() {
        super.initData()
        if (intent != null) {
            showSkip = intent.getBooleanExtra("showSkip", true)
            isSync = intent.getBooleanExtra("isSync", false)
            isGlide = intent.getBooleanExtra("isGlide", false)
            // A missing extra becomes "", so results are returned with setResult.
            mFromPage = intent.getStringExtra("from_page") ?: ""
        }
        syncModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app))
            .get(BiometricSettingSyncModel::class.java)
    }

    override fun getLayoutId(): Int = R.layout.activity_biometric_recongize

    override fun adjustMarginId(): Int = R.id.iv_icon

    override fun isTitleBarEnable(): Boolean = false

    override fun initView() {
        super.initView()
        ImmersionBar.with(this).statusBarDarkFont(true).transparentBar().init()
        tv_user_id = findViewById(R.id.tv_user_id)
        iv_icon = findViewById(R.id.iv_icon)
        tv_user_prompt = findViewById(R.id.tv_user_prompt)
        btn_login = findViewById(R.id.btn_login)
        // The user-ID text is set only when a current user exists; otherwise the layout's own text
        // stays.
        AccountManager.getInstance().currentUser?.let {
            CommonUtils.mobileEncryptWithFormat(it.regionCode, it.mobile)
            tv_user_id.text = ResourceManager.getString(this, R.string.biometric_user_id_content)
        }
        // Skipping reports status 1 and closes the screen like any other finished outcome.
        if (showSkip) {
            SimpleEnterUtils.addEnter(this, object : SimpleEnterUtils.DoAction {
                override fun doAction(v: View) {
                    uploadClickEvent("skip", null)
                    setDataForH5(1)
                }
            }, ResourceManager.getString(this, R.string.skip), 16F, 19F,
                textColor = 0xFF18BAB5)
        }
        val prompt =
            if (isGlide) R.string.biometric_user_id_prompt else R.string.biometric_pwd_prompt
        tv_user_prompt.text = ResourceManager.getString(this, prompt)
        btn_login.text = ResourceManager.getString(this, R.string.enable_biometric_recognize)
    }

    override fun setListener() {
        super.setListener()
        btn_login.setOnClickListener {
            uploadClickEvent("enable", null)
            val biometricManager = BiometricManager.from(this)
            // BIOMETRIC_WEAK accepts any class of biometric. If the device has no hardware, no
            // enrolled biometrics or another non-success state, status -1 is reported at once.
            if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                // The first lambda handles a successful authentication and the second handles an
                // error.
                val promptInfo = BiometricPromptUtils.createBiometricPrompt(this as AppCompatActivity, {
                    if (isSync) {
                        toSync()
                    } else {
                        setDataForH5(0)
                    }
                }, {
                    BiometricPromptUtils.defaultPromptError(this as AppCompatActivity, it)
                    // Because finish is false, setDataForH5 does nothing here: the screen stays
                    // open after an error and the button can be pressed again.
                    setDataForH5(-1, false)
                })
                val authContent = BiometricPromptUtils.createPromptInfo(this)
                // Below API 23 no prompt is shown and status -1 is reported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        // If creating or initialising the cipher throws, the prompt is still
                        // shown, just without a CryptoObject.
                        val cipher = CryptographyManager()
                            .getInitializedCipherForEncryption(Constants.KEY_ALIAS)
                        promptInfo.authenticate(authContent, BiometricPrompt.CryptoObject(cipher))
                    } catch (e: Exception) {
                        promptInfo.authenticate(authContent)
                    }
                } else {
                    setDataForH5(-1)
                }
            } else {
                setDataForH5(-1)
            }
        }
    }

    internal fun toSync() {
        viewContainer.multiStateView.setMode(0)
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        // The device ID is encrypted before it is sent as settingParam.
        val encrypt = FieldEncryption.encryption(DeviceUtils.getUniqueDeviceId())
        val param = mutableMapOf<String, Any>()
        param["loginMethod"] = "biometric"
        param["settingParam"] = encrypt

        syncModel.syncSetting(param).observe(this, SimpleObserverFactory.wrap {
            // The loading state is cleared for any response. Only success reports 0, so a failed
            // sync leaves this screen open.
            viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
            uploadResponseEvent("enable", mutableMapOf("form" to param), it)
            if (it.isSuccess) {
                setDataForH5(0)
            }
        })
    }

    internal fun setDataForH5(status: Int, finish: Boolean = true) {
        if (finish) {
            // On this path the status is posted, but setResult and finish are not called, so this
            // activity stays on screen.
            if (mFromPage == "from_pwd_policy") {
                // 密码策略页面过来
                LiveEventBus.get<Any>("Pwd_Policy").post(status)
            } else {
                // The caller reads the outcome from the "auth_status" extra, which holds 0, 1 or
                // -1.
                val intent = Intent()
                intent.putExtra("auth_status", status)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        }
    }

    override fun onBackPressed() {
        // From the password-policy page, back behaves like skip: it posts 1 and does not close the
        // activity. Otherwise the default back handling runs.
        if (mFromPage == "from_pwd_policy") {
            // 密码策略页面过来
            LiveEventBus.get<Any>("Pwd_Policy").post(1)
        } else {
            super.onBackPressed()
        }
    }
}
