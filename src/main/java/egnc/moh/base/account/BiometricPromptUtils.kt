package egnc.moh.base.account

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import egnc.moh.base.R
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants

/**
 * Builds the system biometric prompt and keeps, per account and per member, whether biometric
 * login was turned on.
 */
object BiometricPromptUtils {

    private const val SP_NAME = "biometric_auth"

    private val sp: SPUtils
        get() = SPUtils.getInstance(SP_NAME)

    fun createBiometricPrompt(
        activity: FragmentActivity,
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onError: (Int) -> Unit
    ): BiometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback(onSuccess, { code, _ -> onError(code) }, {}))

    fun createBiometricPrompt(
        fragment: Fragment,
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onError: (Int) -> Unit
    ): BiometricPrompt = BiometricPrompt(fragment, ContextCompat.getMainExecutor(fragment.requireContext()), callback(onSuccess, { code, _ -> onError(code) }, {}))

    fun createBiometricPrompt(
        activity: FragmentActivity,
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onError: (Int, CharSequence) -> Unit,
        onFailed: () -> Unit
    ): BiometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback(onSuccess, onError, onFailed))

    private fun callback(
        onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
        onError: (Int, CharSequence) -> Unit,
        onFailed: () -> Unit
    ) = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess(result)
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errorCode, errString)
        override fun onAuthenticationFailed() = onFailed()
    }

    fun createPromptInfo(context: Context): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(ResourceManager.getString(context, R.string.biometric_recongize))
            .setNegativeButtonText(ResourceManager.getString(context, R.string.biometric_pwd_prompt))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()

    /**
     * Errors after which the prompt cannot help now (locked out or turned away by the user), so
     * the caller should offer the password instead.
     */
    fun isKnownError(code: Int): Boolean = when (code) {
        BiometricPrompt.ERROR_LOCKOUT,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
        BiometricPrompt.ERROR_USER_CANCELED -> true
        else -> false
    }

    /**
     * Shows why the prompt stopped; a cancel by the user or the app shows nothing.
     */
    fun defaultPromptError(activity: FragmentActivity, errCode: Int) {
        val res = when (errCode) {
            BiometricPrompt.ERROR_LOCKOUT, BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> androidx.biometric.R.string.fingerprint_error_lockout
            BiometricPrompt.ERROR_NO_BIOMETRICS -> androidx.biometric.R.string.fingerprint_error_no_fingerprints
            BiometricPrompt.ERROR_HW_NOT_PRESENT -> androidx.biometric.R.string.fingerprint_error_hw_not_present
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> androidx.biometric.R.string.fingerprint_error_hw_not_available
            BiometricPrompt.ERROR_NEGATIVE_BUTTON, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED -> return
            else -> androidx.biometric.R.string.default_error_msg
        }
        ToastUtils.showShort(activity.getString(res))
    }

    /**
     * Tells the user why biometrics cannot be used on this device now.
     */
    fun showBiometricPromptError() {
        val res = when (BiometricManager.from(Utils.getApp()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> androidx.biometric.R.string.fingerprint_error_no_fingerprints
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> androidx.biometric.R.string.fingerprint_error_hw_not_present
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> androidx.biometric.R.string.fingerprint_error_hw_not_available
            else -> androidx.biometric.R.string.default_error_msg
        }
        ToastUtils.showShort(Utils.getApp().getString(res))
    }

    /**
     * True when a biometric was enrolled or removed since the key was made. The stale key and the
     * stored switches are then cleared, so biometric login has to be turned on again.
     */
    fun checkFingerPrintChanged(): Boolean {
        return try {
            CryptographyManager().getInitializedCipherForEncryption(Constants.KEY_ALIAS)
            false
        } catch (e: KeyPermanentlyInvalidatedException) {
            clearAuthStatus()
            true
        } catch (e: Exception) {
            false
        }
    }

    fun clearAuthStatus() {
        sp.clear()
        try {
            CryptographyManager().deleteKey(Constants.KEY_ALIAS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * status: 3 usable, 1 nothing enrolled, 0 no hardware, 2 hardware busy, -1 other; changed:
     * whether the enrolled biometrics changed.
     */
    val localUsableStatus: Map<String, Any>
        get() {
            val status = when (BiometricManager.from(Utils.getApp()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                BiometricManager.BIOMETRIC_SUCCESS -> 3
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> 1
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> 0
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> 2
                else -> -1
            }
            return mapOf("status" to status, "changed" to checkFingerPrintChanged())
        }

    fun getMeRecord(memberId: String?): Boolean = sp.getBoolean("me-$memberId", false)

    fun setMeRecord(memberId: String?, status: Boolean) {
        sp.put("me-$memberId", status)
    }

    /**
     * The account's record as JSON, {"status": 1} when biometric login is on, else status 0.
     */
    fun getAuthRecord(code: String, mobile: String): String =
        GsonUtils.toJson(mapOf("status" to getAuthRecordState(code, mobile)))

    fun setAuthRecord(code: String, mobile: String, status: Int) {
        sp.put(accountKey(code, mobile), status)
    }

    fun getAuthRecordState(code: String, mobile: String): Int = sp.getInt(accountKey(code, mobile), 0)

    // "+673" and "673" name the same account.
    private fun accountKey(code: String, mobile: String) = "auth-${code.removePrefix("+")}-$mobile"
}
