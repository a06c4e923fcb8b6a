/*
 * Hosts a short-lived screen that asks for Health Connect permissions. onCreate registers the
 * permission launcher. If the client reports Health Connect as available, it checks permissions in
 * a main-thread coroutine: when all are granted it just finishes, otherwise it launches the
 * request. An empty grant set increments a deny counter in shared preferences. A back press or any
 * resume after the first reports a false SchemeResponse under uniqueId, and a touch down also
 * closes the screen.
 */
package egnc.moh.base.web.manager.health

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.PermissionController
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class HealthConnectActivity : AppCompatActivity() {

    private val LOG_TAG = "HealthConnectActivity" + "_LOG"

    /**
     * Created in onCreate because result launchers must be registered before the activity starts;
     * it stays null when no manager was obtained.
     */
    private var setActivityResultLauncher: ActivityResultLauncher<Set<String>>? = null
    private var healthConnectManager: HealthConnectManager? = null
    private var firsetRun = false
    private var hasPermission = false

    /**
     * Key under which responses are reported; only the fixed prefix is set here.
     */
    var uniqueId: String = "HealthConnectActivity_"

    /**
     * Main-dispatcher scope for the permission check, cancelled in onDestroy so a pending check
     * ends with the activity.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        LogReportUtils.getInstance().addDefaultLog(
                "Initiate a request to Health Connect", mapOf(
                "pageId" to "Access to Health Connect",
                "cTitle" to "gray mask"
        ), mapOf<String, Any>()
        )
        firsetRun = false
        healthConnectManager = HealthConnectManager.getInstance(this)
        healthConnectManager?.let {
            setActivityResultLauncher = registerForActivityResult(
                    PermissionController.createRequestPermissionResultContract()
            ) { granted ->
                if (granted.isEmpty()) {
                    EvydLog.d(
                            LOG_TAG,
                            "_showHealthConnectPermissionDialog granted is Empty"
                    )
                    val sp_config = applicationContext.getSharedPreferences(
                            "sp_config_common",
                            Context.MODE_PRIVATE
                    )
                    val key = "sp_key_common_hc_permission_deny_times"
                    // Counts denials across launches: a stored 2 becomes 3, and a missing key
                    // starts from 0, so the first denial stores 1.
                    val times = sp_config.getInt(key, 0)
                    val edit = sp_config.edit()
                    edit.putInt(key, times + 1)
                    edit.apply()
                }
            }
            // If availability is false or the check throws, the screen finishes without reporting
            // anything.
            try {
                if (it.checkAvailabilityStatus()) {
                    stepOfHealConnectPermission()
                } else {
                    finish()
                }
            } catch (e: Exception) {
                finish()
            }
        } ?: kotlin.run {
            finish()
        }
    }


    private fun stepOfHealConnectPermission() {
        scope.launch {
            hasPermission =
                HealthConnectManager.getInstance(this@HealthConnectActivity).hasAllPermissions()
            // When everything is already granted, the screen closes without launching the request
            // or reporting.
            if (!hasPermission) requestPermission()
            else {
                finish()
            }
        }

    }

    private fun requestPermission() {
        try {
            // A launch failure is only printed, and nothing is reported.
            setActivityResultLauncher?.launch(HealthConnectManager.Companion.permissions)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A touch down that no view consumes closes the screen.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            finish()
        }
        return super.onTouchEvent(event)
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate and only sets the flag. A later resume, such as
        // returning from the permission screen, reports false and closes the screen.
        if (firsetRun) {
            ResponseObservable.getInstance().reportResponse(uniqueId, SchemeResponse(false))
            finish()
        } else {
            firsetRun = true
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        ResponseObservable.getInstance().reportResponse(uniqueId, SchemeResponse(false))
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

}
