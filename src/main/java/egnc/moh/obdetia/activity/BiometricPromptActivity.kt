/*
 * Runs a one-shot biometric check and hands the outcome to the callback held in the companion's
 * result. onCreate waits for the first pre-draw pass, and showBiometric then checks weak-biometric
 * availability and starts the prompt, with a cipher-backed crypto object when one can be built.
 * Success ends in report(true), an authentication error in reportError, and a missing sensor or a
 * pre-M device in report(false). Each path clears result and finishes the activity.
 */
package egnc.moh.obdetia.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt

import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.CryptographyManager
import egnc.moh.base.config.Constants

class BiometricPromptActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared by all instances and cleared after one callback, so each value assigned here is
         * answered at most once; while it is null the activity only finishes.
         */
        var result:Result? = null
    }

    private fun showBiometric() {
        val promptInfo: BiometricPrompt.PromptInfo
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(
                this,
                { _ ->
                    report(true)
                },
                { errCode, errString ->
                    BiometricPromptUtils.defaultPromptError(this,errCode)
                    reportError(errCode, errString)
                },
                {

                })
            promptInfo = BiometricPromptUtils.createPromptInfo(this)
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // If the key or cipher cannot be initialised, the catch below still shows the
                    // prompt, just without a crypto object.
                    val cipher = CryptographyManager().getInitializedCipherForEncryption(Constants.KEY_ALIAS)
                    biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
                } catch (e:Exception){
                    // Fall back to authentication without a crypto object
                    biometricPrompt.authenticate(promptInfo)
                }
            } else {
                report(false)
            }
        }
        else {
            BiometricPromptUtils.showBiometricPromptError()
            report(false)
        }
    }

    private fun reportError(errCode: Int, errString: Any) {
        result?.let {
            if(result is ISchemeCallback) {
                (result as ISchemeCallback).onError(errCode, errString)
            }
            result = null
        }
        finish()
    }

    private fun report(ok: Boolean) {
        result?.let {
            if(result is ISchemeCallback) {
                (result as ISchemeCallback).onResult(SchemeResponse(ok))
            }
            result = null
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is locked on every release except API 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.decorView.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removing the listener first makes the prompt start only once; returning
                    // false cancels this draw pass.
                    window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
                    showBiometric()
                    return false
                }
            })
    }
}
