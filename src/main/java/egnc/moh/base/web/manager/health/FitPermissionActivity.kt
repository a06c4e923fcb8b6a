/*
 * Runs a short-lived screen that requests Google Fit permissions for the Google account and
 * reports the outcome through ResponseObservable under uniqueId. onCreate first checks Play
 * Services: when it is missing, invalid, outdated or disabled, it reports error code -10009 and
 * finishes; otherwise it starts the permission request. The answer arrives in onActivityResult,
 * which reports true only for RESULT_OK. A back press or any resume after the first reports false,
 * so a caller waiting on uniqueId also gets a response when the user leaves some other way.
 */
package egnc.moh.base.web.manager.health

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

class FitPermissionActivity : Activity() {

    companion object {
        /**
         * Passed to requestPermissions and compared in onActivityResult, so only this request's
         * result is reported; it also forms uniqueId.
         */
        private const val requestCode = 286261520

        const val uniqueId: String = "FitPermissionActivity_$requestCode"
    }

    /**
     * Stays false until the first onResume after onCreate; once it is set, the next resume counts
     * as the user returning without a result.
     */
    private  var firsetRun=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the screen to portrait on every API level except Android 8.0 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        LogReportUtils.getInstance().addDefaultLog("Initiate a request to google fit", mapOf(
                "pageId" to "Access to Health",
                "cTitle" to "gray mask"
        ), mapOf<String, Any>())
        firsetRun=false
        val googlePlayServicesAvailable =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        // All four unusable Play Services states take one path: report -10009 and close without
        // asking for permission.
        when (googlePlayServicesAvailable) {
            ConnectionResult.SERVICE_MISSING -> {
                ResponseObservable.getInstance().reportError("$uniqueId", "-10009")
                finish()
            }

            ConnectionResult.SERVICE_INVALID, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {
                ResponseObservable.getInstance().reportError("$uniqueId", "-10009")
                finish()
            }

            ConnectionResult.SERVICE_DISABLED -> {
                ResponseObservable.getInstance().reportError("$uniqueId", "-10009")
                finish()
            }

            ConnectionResult.SUCCESS -> {
                GoogleSignIn.requestPermissions(
                        this,
                        requestCode,
                        ServiceUtil.getGoogleAccount(),
                        ServiceUtil.getFitnessOptions()
                )
            }

            else -> {
                // Any other status code still tries the permission request, the same as SUCCESS.
                GoogleSignIn.requestPermissions(
                        this,
                        requestCode,
                        ServiceUtil.getGoogleAccount(),
                        ServiceUtil.getFitnessOptions()
                )
            }
        }
    }


    override fun onResume() {
        super.onResume()
        if(firsetRun){
            ResponseObservable.getInstance().reportResponse("$uniqueId", SchemeResponse(false))
            finish()
        }else{
            firsetRun=true
        }

    }

    /**
     * super closes the activity, and the caller is then told the request was not granted.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        ResponseObservable.getInstance().reportResponse("$uniqueId", SchemeResponse(false))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Writes each result extra's key and value to the file log; a null intent or bundle skips
        // this.
        data?.extras?.keySet()?.forEach {
            EvydLog.d2File(
                    "FitPermissionActivity",
                    " key = $it ,result = ${data?.extras?.get(it)}"
            )
        }

        // Results for other request codes are logged above but produce no response and leave the
        // activity open.
        if (requestCode == Companion.requestCode) {

            LogReportUtils.getInstance().addDefaultLog("Receive feedback from google fit", mapOf(
                    "pageId" to "Access to Health",
                    "cTitle" to "gray mask"
            ), mapOf<String, Any>())

            ResponseObservable.getInstance().reportResponse("$uniqueId", SchemeResponse(resultCode == RESULT_OK))
            finish()
        }
    }
}
