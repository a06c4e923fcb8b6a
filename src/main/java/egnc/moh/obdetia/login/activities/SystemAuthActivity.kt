/*
 * Shows the system biometric prompt when the activity is created or receives a new intent, and
 * turns the outcome into an integer code: 0 from the success callback, -2 for errors the utility
 * reports as known, and -1 for other errors or when weak biometrics cannot be used. If preparing
 * the encryption cipher throws, the prompt is shown without a crypto object. setDataForH5 routes
 * each code by the from_page extra, either to a LiveEventBus channel or back to the caller as the
 * result extra before finishing. Touches and destruction cancel a running prompt.
 */
package egnc.moh.obdetia.login.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.CryptographyManager
import egnc.moh.base.config.Constants
import egnc.moh.base.pages.BaseActivity

class SystemAuthActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.addFlags(262160)
        super.onCreate(savedInstanceState)
        // Read only here; onNewIntent runs the prompt again but keeps the from_page value of the
        // first intent.
        mFromPage=intent.getStringExtra("from_page")?:""
        callSystem()
        ImmersionBar.with(this).transparentBar().statusBarDarkFont(true).init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        callSystem()
    }

    private var prompt:BiometricPrompt?=null
    private var mFromPage=""


    private fun callSystem() {
        val biometricManager = BiometricManager.from(this)
        if (biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            prompt = BiometricPromptUtils.createBiometricPrompt(
                this,
                { setDataForH5(0) },
                ::onError
            )
            val promptInfo = BiometricPromptUtils.createPromptInfo(this)
            // If the key or cipher cannot be prepared, the catch falls back to an authenticate
            // call without a crypto object, so the prompt still appears.
            try {
                prompt?.let {
                    val cipher =
                        CryptographyManager().getInitializedCipherForEncryption(Constants.KEY_ALIAS)
                    val cryptoObject = BiometricPrompt.CryptoObject(cipher)
                    it.authenticate(promptInfo, cryptoObject)
                }
            }catch (e:Exception){
                prompt?.authenticate(promptInfo)
            }

        }else{
            setDataForH5(-1)
        }

    }

    /**
     * Any touch dispatched to this activity cancels the prompt before normal handling.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        prompt?.cancelAuthentication()
        return super.dispatchTouchEvent(ev)
    }


    /**
     * For the password-policy caller, Back posts 1 on Pwd_Policy and leaves the activity open
     * instead of finishing it.
     */
    override fun onBackPressed() {
        if (mFromPage=="from_pwd_policy"){
            LiveEventBus.get<Int>("Pwd_Policy").post(1)
            return
        }
        super.onBackPressed()
    }

    private fun setDataForH5(result:Int){
        if (mFromPage=="from_pwd_policy"){
            if (result != AppCompatActivity.RESULT_OK){
                finish()
            }
            LiveEventBus.get<Int>("Pwd_Policy").post(result)
        }else{
            if (result == AppCompatActivity.RESULT_OK){
                LiveEventBus.get<Int>("system_auth").post(result)
            }else{
                // Once finish has been requested, a later callback does not set the result again.
                if(isFinishing){return}
                val intent = Intent()
                intent.putExtra("result", result)
                setResult(AppCompatActivity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun onError(errCode:Int){
        if (BiometricPromptUtils.isKnownError(errCode)) {
            setDataForH5(-2)

        } else {
            setDataForH5(-1)
        }
    }

    override fun onDestroy() {
        prompt?.cancelAuthentication()
        super.onDestroy()
    }
}
