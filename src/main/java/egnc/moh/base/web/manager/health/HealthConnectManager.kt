package egnc.moh.base.web.manager.health

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import com.welvolor.log.EvydLog
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

class HealthConnectManager private constructor(
    private val context: Context
) {

    private val tag = "HealthConnectManager=>"

    var allHCTimesCount = 0L
    var allHCTimes = 0L


    /**
     * Only the count is incremented; the argument is not used.
     */
    fun logReadRecord(from: Int = 0) {
        allHCTimesCount++
    }

    private var healthConnectClient: HealthConnectClient? = null

    val availability: MutableState<HealthConnectAvailability> =
        mutableStateOf(HealthConnectAvailability.NOT_SUPPORTED)

    /**
     * Any failure during setup finishes the context if it is an Activity.
     */
    init {
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            checkAvailability()
        } catch (e: Exception) {
            toFinishView(context)
        }
    }

    /**
     * 仅在 SDK 可用时创建 HealthConnectClient。
     */
    private fun initHealConnectClient() {
        if (healthConnectClient == null) {
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            // For these statuses the client stays null, so the permission checks below return
            // false instead of throwing.
            if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE ||
                sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
            ) {
                return // early return as the API is not available
            } else {
                healthConnectClient = HealthConnectClient.getOrCreate(context)
            }
        }
    }

    private fun isHealConnectClientSuccess(): Boolean {
        if (healthConnectClient == null) {
            initHealConnectClient()
        }
        return healthConnectClient != null
    }

    private fun toFinishView(context: Context) {
        (context as? Activity)?.let {
            it.finish()
        }
    }


    /** Whether the device runs API level 27 (Android 8.1) or higher. */
    fun isSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1

    /**
     * Determines whether all the specified permissions are already granted. It is recommended to
     * call [PermissionController.getGrantedPermissions] first in the permissions flow, as if the
     * permissions are already granted then there is no need to request permissions via
     * [PermissionController.createRequestPermissionResultContract].
     */
    suspend fun hasAllPermissions() =
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val grantedPermissions = healthConnectClient?.permissionController?.getGrantedPermissions()
            // Passes when every required permission is granted, even if more are granted. A null
            // client or controller gives false.
            val result = grantedPermissions?.containsAll(permissions) ?: false
            EvydLog.d2File(tag, "hasAllPermissions permissions=$grantedPermissions")
            // Only a failed check is reported, so logs aren't sent on every successful check.
            if(!result){
                LogReportUtils.getInstance().addDefaultLog("appLog", "native", mapOf(
                    "name" to "hasAllPermissions",
                    "permissions" to (grantedPermissions?.toString() ?: ""),
                    "permissionResult" to false,
                ), emptyMap())
            }
            result
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    /**
     * Same check as hasAllPermissions, but it never logs or reports a failure.
     */
    suspend fun hasAllPermissionsResult(): Boolean {
        return try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val grantedPermissions = healthConnectClient?.permissionController?.getGrantedPermissions()
            grantedPermissions?.containsAll(permissions) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Updates the Compose availability state and returns true only for INSTALLED. If an exception
     * is thrown, the state keeps its previous value and false is returned.
     */
    fun checkAvailabilityStatus(): Boolean {
        return try {
            // The SDK status is checked first, so isSupported only separates NOT_INSTALLED from
            // NOT_SUPPORTED. Example: no provider on API 28 gives NOT_INSTALLED; on API 26 it
            // gives NOT_SUPPORTED.
            availability.value = when {
                HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE ->
                    HealthConnectAvailability.INSTALLED

                isSupported() -> HealthConnectAvailability.NOT_INSTALLED

                else ->HealthConnectAvailability.NOT_SUPPORTED
            }
            availability.value == HealthConnectAvailability.INSTALLED
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun checkAvailability() {
        availability.value = when {
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE ->
                HealthConnectAvailability.INSTALLED

            isSupported() -> HealthConnectAvailability.NOT_INSTALLED

            else -> HealthConnectAvailability.NOT_SUPPORTED
        }
    }

    suspend fun checkHCAvailabilityAndPermissions(
        resultListener: PermissionAvailabilityListener
    ) {
        val isAvailabilityStatus = checkAvailabilityStatus()
        // When Health Connect is not installed, the listener is never called.
        if (!isAvailabilityStatus) {
            //引导下载
            getHealApk()
            return
        }

        val isAllPermissions = hasAllPermissions()

        // The listener gets exactly one callback: granted with true, or denied with false.
        if (isAllPermissions) {
            resultListener.onPermissionGranted(true)
        } else {
            resultListener.onPermissionDenied(false)
        }
    }

    companion object {
        /**
         * Volatile together with the synchronized getInstance means only one instance is ever
         * created across threads.
         */
        @Volatile
        private var instance: HealthConnectManager? = null

        val permissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(StepsCadenceRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
            HealthPermission.getReadPermission(SpeedRecord::class)
        )

        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                // Stores the application context so the singleton never keeps an Activity alive;
                // the context from the first call is used for the manager's whole lifetime.
                instance = HealthConnectManager(context.applicationContext)
            }
            return instance!!
        }


    }

    /**
     * The input is the set of permission strings to request; the output is the subset the user
     * granted.
     */
    fun requestPermissionsActivityContract(): ActivityResultContract<Set<String>, Set<String>> {
        return PermissionController.createRequestPermissionResultContract()
    }


    /**
     * Tries three targets in order, moving on to the next only when starting the previous one
     * throws.
     */
    fun openHealthConnectApp(context: Context) {
        try {
            // 首先尝试使用Health Connect的设置页面
            val intent = Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                // 备选方案：Health Connect主应用页面
                val healthConnectIntent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS")
                healthConnectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(healthConnectIntent)
            } catch (e: Throwable) {
                e.printStackTrace()
                try {
                    // 最后备选方案：直接打开Health Connect应用
                    val packageManager = context.packageManager
                    val intent =
                        packageManager.getLaunchIntentForPackage("com.google.android.apps.healthdata")
                    // Null means the package has no launch intent, and then nothing is opened.
                    if (intent != null) {
                        context.startActivity(intent)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

}
