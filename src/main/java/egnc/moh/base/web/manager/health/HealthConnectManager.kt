/*
 * Wraps the Health Connect client as one app-wide instance. It checks whether the provider is
 * available, checks and requests a fixed set of read permissions, and reads or aggregates steps,
 * calories, speed, heart rate, distance, sleep, weight and exercise sessions over windows given in
 * epoch milliseconds. The combine and compute methods read exercise sessions, pick out the
 * manually recorded ones, merge their time windows with doOverlapTimeRange, aggregate each window
 * and subtract it from whole-range totals. They share the allHCTimes counter and report it, with
 * their intermediate lists, through HCLimitErrorListener callbacks. The client is created lazily
 * and stays null while the SDK is unavailable, and reads then yield empty or zero values.
 * Top-level helpers map exercise type ids to prefixed names or target ids.
 */
package egnc.moh.base.web.manager.health

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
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
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.welvolor.log.EvydLog
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant

/**
 * Built only through getInstance, which hands it the application context. Every read method below
 * goes through the lazily created healthConnectClient held here, so all callers in the process
 * share one client and one set of counters.
 */
class HealthConnectManager private constructor(
    private val context: Context
) {

    /**
     * Prefix passed as the log tag to every EvydLog.d2File call in this class.
     */
    private val tag = "HealthConnectManager=>"

    /**
     * Counts calls to logReadRecord. Nothing in this class resets it, so it grows for as long as
     * the singleton lives.
     */
    var allHCTimesCount = 0L
    /**
     * Request counter that the combine and compute methods advance before each step. They pass it
     * to listener.requestTimes and allMidDataCallback. It is not reset between calls here, so the
     * reported value is cumulative across every call made on the singleton.
     */
    var allHCTimes = 0L


    /**
     * Bumps allHCTimesCount once per read or aggregate site. The from argument (1 to 17 at the
     * call sites) identifies the site but does not affect the count.
     */
    fun logReadRecord(from: Int = 0) {
        allHCTimesCount++
    }

    /**
     * Remains null while getSdkStatus reports the SDK unavailable. Every caller uses safe calls,
     * so a null client turns reads and aggregates into null responses that callers map to empty
     * lists or zero values.
     */
    private var healthConnectClient: HealthConnectClient? = null

    /**
     * Compose state that UI code can observe. It starts as NOT_SUPPORTED and is overwritten by
     * checkAvailability in init and by each checkAvailabilityStatus call.
     */
    val availability: MutableState<HealthConnectAvailability> =
        mutableStateOf(HealthConnectAvailability.NOT_SUPPORTED)

    /**
     * Runs once per process because of the singleton: it tries to create the client and then
     * records availability. getInstance passes the application context, which is not an Activity,
     * so on that path a thrown exception makes toFinishView do nothing and is otherwise swallowed.
     */
    init {
        try {
            // isHealConnectClientSuccess already attempts creation when the client is null, so the
            // client is either set after this step or the SDK reported itself unavailable.
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            // Runs even when no client could be created, so availability reflects the SDK status
            // in both cases.
            checkAvailability()
        } catch (e: Exception) {
            toFinishView(context)
        }
    }

    /**
     * 仅在 SDK 可用时创建 HealthConnectClient。
     */
    private fun initHealConnectClient() {
        // Creates a client only when none exists, so repeated calls after a success are no-ops.
        if (healthConnectClient == null) {
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            // Both unavailable statuses leave the field null. Any other status, including
            // available, goes on to getOrCreate.
            if (sdkStatus == HealthConnectClient.SDK_UNAVAILABLE ||
                sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
            ) {
                return // early return as the API is not available
            } else {
                // getOrCreate can throw. Inside init that lands in init's catch, and inside the
                // read methods it lands in their own catch blocks.
                healthConnectClient = HealthConnectClient.getOrCreate(context)
            }
        }
    }

    /**
     * Creates the client on demand and reports whether one now exists. Callers use it both as the
     * lazy initializer and as the readiness check.
     */
    private fun isHealConnectClientSuccess(): Boolean {
        if (healthConnectClient == null) {
            initHealConnectClient()
        }
        // True only when a client object is held. It does not check permissions or whether the
        // provider is installed and up to date.
        return healthConnectClient != null
    }

    /**
     * Finishes the context only when it is an Activity; any other kind of context is ignored.
     */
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
            // getGrantedPermissions is a suspending call to the provider. With no client the
            // safe-call chain yields null.
            val grantedPermissions = healthConnectClient?.permissionController?.getGrantedPermissions()
            // All ten read permissions in the companion set must be granted. A partial grant, such
            // as steps only, gives false, and so does a null client through the elvis fallback.
            val result = grantedPermissions?.containsAll(permissions) ?: false
            // The granted set is logged on every call, whether or not the check passes.
            EvydLog.d2File(tag, "hasAllPermissions permissions=$grantedPermissions")
            if(!result){
                // Only a failed check is reported to LogReportUtils. The granted set is sent as a
                // string, or as an empty string when none could be read.
                LogReportUtils.getInstance().addDefaultLog("appLog", "native", mapOf(
                    "name" to "hasAllPermissions",
                    "permissions" to (grantedPermissions?.toString() ?: ""),
                    "permissionResult" to false,
                ), emptyMap<String, Any>())
            }
            result
        } catch (e: Exception) {
            // Any exception thrown while querying is printed and turned into false, so callers
            // never see it.
            e.printStackTrace()
            false
        }
    /**
     * Same check as hasAllPermissions, without the file log and the failure report, for callers
     * that only need the Boolean.
     */
    suspend fun hasAllPermissionsResult(): Boolean {
        return try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val grantedPermissions = healthConnectClient?.permissionController?.getGrantedPermissions()
            // With a null client, or a grant missing any one of the ten permissions, this is
            // false.
            grantedPermissions?.containsAll(permissions) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Re-reads the SDK status on every call and stores the mapping in availability before
     * returning. The when takes the first match: SDK_AVAILABLE gives INSTALLED; otherwise API 27
     * or higher gives NOT_INSTALLED; otherwise NOT_SUPPORTED. For example, a device on API 26
     * whose status is not available ends as NOT_SUPPORTED and the method returns false.
     */
    fun checkAvailabilityStatus(): Boolean {
        return try {
            availability.value = when {
                HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE ->
                    HealthConnectAvailability.INSTALLED

                // Reached for any status other than available, including the status that asks for
                // a provider update.
                isSupported() -> HealthConnectAvailability.NOT_INSTALLED

                else ->HealthConnectAvailability.NOT_SUPPORTED
            }
            availability.value == HealthConnectAvailability.INSTALLED
        } catch (e: Exception) {
            // A throw from getSdkStatus happens before the assignment, so availability keeps its
            // previous value and the method returns false.
            e.printStackTrace()
            false
        }
    }

    /**
     * Same mapping as checkAvailabilityStatus but without a catch of its own. init wraps the call,
     * so an exception here reaches init's handler.
     */
    private fun checkAvailability() {
        availability.value = when {
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE ->
                HealthConnectAvailability.INSTALLED

            isSupported() -> HealthConnectAvailability.NOT_INSTALLED

            else -> HealthConnectAvailability.NOT_SUPPORTED
        }
    }

    /**
     * Checks availability first. When the provider is not installed or not supported, it opens the
     * store page and returns without calling either listener method. Otherwise exactly one of
     * onPermissionGranted(true) or onPermissionDenied(false) is called, depending on
     * hasAllPermissions.
     */
    suspend fun checkHCAvailabilityAndPermissions(
        resultListener: PermissionAvailabilityListener
    ) {
        val isAvailabilityStatus = checkAvailabilityStatus()
        if (!isAvailabilityStatus) {
            //引导下载
            getHealApk()
            return
        }

        // Uses the logging variant, so a denial here is also reported through LogReportUtils.
        val isAllPermissions = hasAllPermissions()

        if (isAllPermissions) {
            resultListener.onPermissionGranted(true)
        } else {
            resultListener.onPermissionDenied(false)
        }
    }

    companion object {
        /**
         * Written and read inside the synchronized getInstance. Volatile additionally makes each
         * write visible to threads that read the field.
         */
        @Volatile
        private var instance: HealthConnectManager? = null

        /**
         * Read permissions for ten record types. hasAllPermissions requires every one of them, so
         * adding a type here makes the check fail for users until they grant the new permission
         * too. The aggregate requests below read several of these types.
         */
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

        /**
         * The first caller's context decides the instance for the whole process. Later calls
         * return the same object and ignore their context argument. Using applicationContext keeps
         * the singleton from holding on to an Activity.
         */
        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                instance = HealthConnectManager(context.applicationContext)
            }
            // Never null at this point, because the branch above assigns it while the lock is
            // held.
            return instance!!
        }


    }

    /**
     * Contract for registerForActivityResult. Its input is the set of permission strings to
     * request and its output is the subset the user granted. Compare the output with permissions
     * to know whether every read permission was given.
     */
    fun requestPermissionsActivityContract(): ActivityResultContract<Set<String>, Set<String>> {
        return PermissionController.createRequestPermissionResultContract()
    }


    /**
     * Tries three ways to open Health Connect, each only after the one before it threw: the
     * settings home action, then the androidx settings action, then a launch intent for the
     * provider's package. If the package has no launch intent, nothing is opened and no error is
     * raised.
     */
    fun openHealthConnectApp(context: Context) {
        try {
            // 首先尝试使用Health Connect的设置页面
            val intent = Intent("android.health.connect.action.HEALTH_HOME_SETTINGS")
            // Needed because the context may be the application context, and starting an activity
            // from a non-Activity context requires a new task.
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
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher entry; the call is then skipped without an error.
                    if (intent != null) {
                        context.startActivity(intent)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 跳转应用商店获取HealConnect
     */
    fun getHealApk() {
        // Opens the provider's store listing from the current top activity. setPackage restricts
        // the VIEW intent to the store app, so if that app is absent startActivity throws and the
        // exception is only printed.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
            intent.setPackage("com.android.vending")
            ActivityUtils.getTopActivity().startActivity(intent)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * 读取体重信息
     *
     * @param start 开始时间
     * @param end 结束时间
     * @return List<WeightRecord>
     */
    @SuppressLint("RestrictedApi")
    suspend fun readWeightInputsParam(start: Long, end: Long): List<WeightRecord> {
        // Reads WeightRecord entries whose time falls between start and end, given in epoch
        // milliseconds. It returns an empty list when the app is in the background, when no client
        // exists, or on any exception. One request is made with no page token, so the result is
        // the first page the provider returns.
        try {
            if (!AppUtils.isAppForeground()){
                return ArrayList()
            }
            if (!isHealConnectClientSuccess())
                initHealConnectClient()
            // Epoch milliseconds are turned into Instants, with no time-zone adjustment made here.
            val startiInstant = Instant.ofEpochMilli(start)
            val endiInstant = Instant.ofEpochMilli(end)
            val timeRange = TimeRangeFilter.between(startiInstant, endiInstant)
            val request = ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = timeRange
            )
            // Counted before the read, so a request that throws is still counted;
            // readSleepInputParams counts after its read instead.
            logReadRecord(1)
            val response = healthConnectClient?.readRecords(request)
            // A null response (no client) maps to an empty list, just as a window with no records
            // does.
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * 读取睡眠信息
     * @param start 开始时间
     * @param end 结束时间
     * @return List<SleepSessionRecord> SleepSessionRecord
     * */
    @SuppressLint("RestrictedApi")
    suspend fun readSleepInputParams(start: Long, end: Long): List<SleepSessionRecord> {
        // Same shape as readWeightInputsParam, for sleep sessions: empty in the background, on a
        // missing client or on error, and one request without a page token.
        try {
            if (!AppUtils.isAppForeground()){
                return ArrayList()
            }
            if (!isHealConnectClientSuccess())
                initHealConnectClient()
            val startInstant = Instant.ofEpochMilli(start)
            val endInstant = Instant.ofEpochMilli(end)
            val timeRange = TimeRangeFilter.between(startInstant, endInstant)
            val request = ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = timeRange
            )
            val response = healthConnectClient?.readRecords(request)
            // Counted only after the read returns, unlike the weight reader.
            logReadRecord(2)
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * 读取速度信息
     *
     * @param start 开始时间
     * @param end 结束时间
     * @return HealthConnectDataBean.SpeedDataBean 各单位下的平均速度
     */
    @SuppressLint("RestrictedApi")
    suspend fun readSpeedInputParams(
        start: Long,
        end: Long
    ): HealthConnectDataBean.SpeedDataBean {
        // Returned in every case. When there are no records, no client or an exception, it keeps
        // whatever defaults SpeedDataBean has, because its fields are set only in the non-empty
        // branch below. This reader has no foreground check of its own.
        val sampleList = HealthConnectDataBean.SpeedDataBean()
        try {
            if (!isHealConnectClientSuccess())
                initHealConnectClient()
            val startInstant = Instant.ofEpochMilli(start)
            val endInstant = Instant.ofEpochMilli(end)
            val timeRange = TimeRangeFilter.between(startInstant, endInstant)
            val request = ReadRecordsRequest(
                recordType = SpeedRecord::class,
                timeRangeFilter = timeRange
            )
            logReadRecord(3)
            // Single request without a page token, so the average covers the records in the first
            // page returned.
            val response = healthConnectClient?.readRecords(request)
            var speedInMetersPerSecond: Double
            var speedInKilometersPerHour: Double
            var speedInMilesPerHour: Double
            // Averages in two stages: each record's samples are averaged, then those per-record
            // averages are averaged, so every record counts the same however many samples it has.
            // Example: record A with samples of 2 and 4 m/s averages 3, and record B with one
            // sample of 6 averages 6, giving (3 + 6) / 2 = 4.5 m/s. The other two units are
            // computed the same way.
            response?.let { data ->
                if (data.records.isNotEmpty()) {
                    var speedInMetersPerSecond1 = 0.0
                    var speedInKilometersPerHour1 = 0.0
                    var speedInMilesPerHour1 = 0.0
                    data.records.forEach {
                        var speedInMetersPerSecond2 = 0.0
                        var speedInKilometersPerHour2 = 0.0
                        var speedInMilesPerHour2 = 0.0
                        it.samples.forEach {
                            speedInMetersPerSecond2 += it.speed?.inMetersPerSecond ?: 0.0
                            speedInKilometersPerHour2 += it.speed?.inKilometersPerHour ?: 0.0
                            speedInMilesPerHour2 += it.speed?.inMilesPerHour ?: 0.0
                        }
                        // A record with no samples keeps 0.0 but still counts in the divisor
                        // below: A averaging 3 plus an empty record gives (3 + 0) / 2 = 1.5.
                        if (it.samples.isNotEmpty()) {
                            speedInMetersPerSecond2 /= it.samples.size
                            speedInKilometersPerHour2 /= it.samples.size
                            speedInMilesPerHour2 /= it.samples.size
                        }
                        speedInMetersPerSecond1 += speedInMetersPerSecond2
                        speedInKilometersPerHour1 += speedInKilometersPerHour2
                        speedInMilesPerHour1 += speedInMilesPerHour2
                    }
                    // Safe from division by zero, because this branch runs only when the record
                    // list is not empty.
                    speedInMetersPerSecond = speedInMetersPerSecond1 / data.records.size
                    speedInKilometersPerHour = speedInKilometersPerHour1 / data.records.size
                    speedInMilesPerHour = speedInMilesPerHour1 / data.records.size
                    sampleList.inKilometersPerHour = speedInKilometersPerHour
                    sampleList.inMetersPerSecond = speedInMetersPerSecond
                    sampleList.inMilesPerHour = speedInMilesPerHour
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sampleList
    }

    /**
     * Reads exercise sessions between start and end in one request without a page token. On any
     * exception it passes the message to listener.limitCallback and returns an empty list; a null
     * message arrives as the text "null" through toString. So callers cannot tell an error from
     * having no sessions by the return value alone.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun readExerciseInputsParam(
        start: Long,
        end: Long,
        listener: ExerciseResultListener?
    ): List<ExerciseSessionRecord> {
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val instantFrom = Instant.ofEpochMilli(start)
            val instantTo = Instant.ofEpochMilli(end)
            val response =
                healthConnectClient?.readRecords(
                    ReadRecordsRequest(
                        ExerciseSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(instantFrom, instantTo)
                    )
                )
            // Counted only when the read returns without throwing.
            logReadRecord(4)
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.limitCallback(e.message.toString())
            return emptyList()
        }
    }

    /**
     * Reads active-calorie records between start and end in one request without a page token. It
     * returns an empty list on a missing client or any exception. It is marked deprecated and
     * private.
     */
    @Deprecated("")
    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun readActiveCaloriesInputsParam(
        start: Long,
        end: Long
    ): List<ActiveCaloriesBurnedRecord> {
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val instantFrom = Instant.ofEpochMilli(start)
            val instantTo = Instant.ofEpochMilli(end)
            val response =
                healthConnectClient?.readRecords(
                    ReadRecordsRequest(
                        ActiveCaloriesBurnedRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(instantFrom, instantTo)
                    )
                )
            logReadRecord(5)
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * Follows pageToken until the provider returns none, so every step record in the window is
     * collected across pages. A null client gives a null response and so a null token, which ends
     * the loop after one pass with an empty list.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private suspend fun readStepInputsParam(
        start: Long,
        end: Long
    ): List<StepsRecord> {
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val instantFrom = Instant.ofEpochMilli(start)
            val instantTo = Instant.ofEpochMilli(end)
            val records = mutableListOf<StepsRecord>()
            var pageToken: String? = null
            do {
                val response =
                    healthConnectClient?.readRecords(
                        ReadRecordsRequest(
                            StepsRecord::class,
                            timeRangeFilter = TimeRangeFilter.between(instantFrom, instantTo),
                            pageToken = pageToken
                        )
                    )
                // Pages are appended in the order they arrive.
                records.addAll(response?.records ?: emptyList())
                pageToken = response?.pageToken
            } while (pageToken != null)
            // Counted once for the whole paged read, however many pages were fetched.
            logReadRecord(6)
            return records
        } catch (e: Exception) {
            // An error on any page discards the pages already collected and returns an empty list.
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * 合并计算有用户输入以及无用户输入的活动数据
     * 按记录方式区分是否为用户输入，分别读取速度与聚合数据，并通过监听回调结果
     */

    suspend fun combineExerciseAndOtherWithoutUserInput(
        start: Long,
        end: Long,
        listener: HCLimitErrorListener?,
    ): List<HealthConnectDataBean> {
        // Builds one HealthConnectDataBean per exercise session between start and end, adds speed,
        // calories, distance and heart data for each session, and returns the input sessions
        // first, then the non-input ones. In the background it returns an empty list without
        // touching the listener. On any exception it reports the message through limitCallback and
        // returns an empty list.
        try {
            if (!AppUtils.isAppForeground()) {
                return mutableListOf()
            }
            // Counts the session read; allHCTimes is advanced again for each session in the loop
            // below.
            allHCTimes++
            val listExercise = object : ExerciseResultListener {
                override fun limitCallback(msg: String) {
                    listener?.limitCallback(msg)
                }
            }
            val mListExercise =
                readExerciseInputsParam(
                    start = start,
                    end = end,
                    listener = listExercise
                )
            val mListExerciseData = mutableListOf<HealthConnectDataBean>()
            for (item in mListExercise) {
                val healthConnectActiveDataBean = HealthConnectDataBean()
                val mst = DateUtils.timeToDataStr(item.startTime.toEpochMilli())
                val med = DateUtils.timeToDataStr(item.endTime.toEpochMilli())
                healthConnectActiveDataBean.startTime = item.startTime.toEpochMilli()
                healthConnectActiveDataBean.endTime = item.endTime.toEpochMilli()
                // Session length in milliseconds; for example, 10:00:00 to 10:30:00 gives
                // 1,800,000.
                healthConnectActiveDataBean.activeTime =
                    item.endTime.toEpochMilli() - item.startTime.toEpochMilli()
                healthConnectActiveDataBean.activityType = item.exerciseType
                // Sessions with an unknown or a manual-entry recording method count as user input
                // here. The step and calorie methods further down build their windows from
                // manually entered sessions only.
                healthConnectActiveDataBean.isUserInput =
                    item.metadata.recordingMethod == Metadata.RECORDING_METHOD_UNKNOWN ||
                    item.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                mListExerciseData.add(healthConnectActiveDataBean)
            }
            val mListDataNoUserInput = mutableListOf<HealthConnectDataBean>()
            val mListUserInput = mutableListOf<HealthConnectDataBean>()
            val allListBean = mutableListOf<HealthConnectDataBean>()

            //逐条读取每个活动的速度与聚合数据
            for (item in mListExerciseData) {
                // One count per session, on top of the per-request logReadRecord call.
                allHCTimes++
                if (!item.isUserInput) {//当前是无用户输入的数据，需要计算的数据
                    // Non-input branch: the bean gets its steps from the aggregate below and is
                    // added to the result only when that aggregate returns a value.
                    val healthConnectActiveDataBean = HealthConnectDataBean()
                    healthConnectActiveDataBean.isUserInput = false
                    // startTime and endTime were set from the session just above, so the non-null
                    // assertions hold. The speed read catches its own errors and returns default
                    // values instead of throwing.
                    val speedInputsParam = readSpeedInputParams(
                        start = item.startTime!!,
                        end = item.endTime!!
                    )

                    val speedDataBean = HealthConnectDataBean.SpeedDataBean()
                    speedDataBean.inKilometersPerHour =
                        speedInputsParam?.inKilometersPerHour ?: 0.0
                    speedDataBean.inMilesPerHour = speedInputsParam?.inMilesPerHour ?: 0.0
                    speedDataBean.inMetersPerSecond = speedInputsParam?.inMetersPerSecond ?: 0.0
                    healthConnectActiveDataBean.speedData = speedDataBean

                    healthConnectActiveDataBean.startTime = item.startTime
                    healthConnectActiveDataBean.endTime = item.endTime
                    healthConnectActiveDataBean.activeTime = item.endTime!! - item.startTime!!
                    healthConnectActiveDataBean.name = item.name
                    healthConnectActiveDataBean.activityType = item.activityType
                    val startInstant = Instant.ofEpochMilli(item.startTime!!)
                    val endInstant = Instant.ofEpochMilli(item.endTime!!)
                    // Everything is aggregated over the session's own window with no origin
                    // filter, so the figures include every source that wrote data in that time,
                    // not just the source of the session.
                    val mDataAggMap = setOf(
                        StepsRecord.COUNT_TOTAL,// 单位：步
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, // 运动时长
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        DistanceRecord.DISTANCE_TOTAL,// 距离 meters：米
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        HeartRateRecord.BPM_AVG,// 速率平均，单位：次/分
                        HeartRateRecord.BPM_MAX,// 最大值，单位：次/分
                        HeartRateRecord.BPM_MIN,// 最小值，单位：次/分
                    )
                    // 创建聚合请求并指定条件
                    val aggregationRequest = AggregateRequest(
                        metrics = mDataAggMap,
                        timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                    )
                    // 执行聚合操作
                    val aggregationResult = healthConnectClient?.aggregate(aggregationRequest)
                    // Counted after the aggregate returns. A throw from aggregate goes to the
                    // outer catch and aborts the whole method with an empty result.
                    logReadRecord(11)
                    //查询当时无用户输入数据的信息
                    if (aggregationResult != null) {
                        // A missing metric becomes 0 rather than null, so beans from this branch
                        // never carry null totals.
                        healthConnectActiveDataBean.stepAmount =
                            aggregationResult[StepsRecord.COUNT_TOTAL] ?: 0L
                        // Energy is stored in calories, not kilocalories: a session total of 250
                        // kcal is written as 250,000.
                        healthConnectActiveDataBean.caloriesAmount =
                            aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories
                                ?: 0.0

                        // Distance in meters, 0.0 when no distance data falls in the window.
                        healthConnectActiveDataBean.distanceData =
                            aggregationResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0

                        val heartDataBean = HealthConnectDataBean.HeartDataBean()
                        heartDataBean.measureCount =
                            aggregationResult[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L
                        // Heart figures come straight from the aggregate; with no heart samples in
                        // the window all four stay 0.
                        heartDataBean.avg = aggregationResult[HeartRateRecord.BPM_AVG] ?: 0L
                        heartDataBean.min = aggregationResult[HeartRateRecord.BPM_MIN] ?: 0L
                        heartDataBean.max = aggregationResult[HeartRateRecord.BPM_MAX] ?: 0L
                        healthConnectActiveDataBean.heartDataBean = heartDataBean
                        val mst = DateUtils.timeToDataStr(item.startTime!!)
                        val med = DateUtils.timeToDataStr(item.endTime!!)
                        EvydLog.d2File(
                            tag,
                            "非输入的活动\n" +
                                    "healthConnectActiveDataBean=${item.name}\n" +
                                    "healthConnectActiveDataBean=${mst}\n" +
                                    "healthConnectActiveDataBean=${med}\n" +
                                    "step=${aggregationResult[StepsRecord.COUNT_TOTAL]},\n" +
                                    "Calories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]},\n" +
                                    "inCalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories}\n" +
                                    "inJoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inJoules}\n" +
                                    "inKilocalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories}\n" +
                                    "inKilojoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilojoules}\n" +
                                    "DistanceRecord=${aggregationResult[DistanceRecord.DISTANCE_TOTAL]},\n" +
                                    "ExerciseSessionRecord=${aggregationResult[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]}"
                        )

                        // Added only inside the non-null check, so with a null client this session
                        // contributes nothing to the non-input list.
                        mListDataNoUserInput.add(healthConnectActiveDataBean)
                    }
                } else {
                    //是有用户输入的数据
                    val healthConnectActiveDataBean = HealthConnectDataBean()
                    // Input branch: steps are forced to 0 below, but speed, calories, distance and
                    // heart data are still read for the session window.
                    healthConnectActiveDataBean.isUserInput = true
                    // The speed window reaches one millisecond past the session end, while the
                    // aggregate below uses the session end as is.
                    val speedInputsParam = readSpeedInputParams(
                        start = item.startTime!!,
                        end = item.endTime!! + 1L
                    )
                    val speedDataBean = HealthConnectDataBean.SpeedDataBean()
                    speedDataBean.inKilometersPerHour =
                        speedInputsParam?.inKilometersPerHour ?: 0.0
                    speedDataBean.inMilesPerHour = speedInputsParam?.inMilesPerHour ?: 0.0
                    speedDataBean.inMetersPerSecond = speedInputsParam?.inMetersPerSecond ?: 0.0
                    healthConnectActiveDataBean.speedData = speedDataBean
                    val startInstant = Instant.ofEpochMilli(item.startTime)
                    val endInstant = Instant.ofEpochMilli(item.endTime)
                    healthConnectActiveDataBean.startTime = item.startTime
                    healthConnectActiveDataBean.endTime = item.endTime
                    healthConnectActiveDataBean.name = item.name
                    healthConnectActiveDataBean.activeTime = item.endTime!! - item.startTime!!
                    val mDataAggMap = setOf(
                        StepsRecord.COUNT_TOTAL,// 单位：步
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, // 运动时长
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        DistanceRecord.DISTANCE_TOTAL,// 距离 meters：米
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        HeartRateRecord.BPM_AVG,// 速率平均，单位：次/分
                        HeartRateRecord.BPM_MAX,// 最大值，单位：次/分
                        HeartRateRecord.BPM_MIN,// 最小值，单位：次/分
                    )
                    // 创建聚合请求并指定条件
                    val aggregationRequest = AggregateRequest(
                        metrics = mDataAggMap,
                        timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                    )
                    // 执行聚合操作
                    val aggregationResult = healthConnectClient?.aggregate(aggregationRequest)
                    logReadRecord(12)
                    //查询当时有用户输入数据的信息
                    if (aggregationResult != null) {
                        val mst = DateUtils.timeToDataStr(item.startTime!!)
                        val med = DateUtils.timeToDataStr(item.endTime!!)
                        // Input sessions report no steps, whatever the aggregate holds; the step
                        // count appears only in the log.
                        healthConnectActiveDataBean.stepAmount = 0
                        healthConnectActiveDataBean.caloriesAmount =
                            aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories
                                ?: 0.0

                        healthConnectActiveDataBean.distanceData =
                            aggregationResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0

                        val heartDataBean = HealthConnectDataBean.HeartDataBean()
                        heartDataBean.measureCount =
                            aggregationResult[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L
                        heartDataBean.avg = aggregationResult[HeartRateRecord.BPM_AVG] ?: 0L
                        heartDataBean.min = aggregationResult[HeartRateRecord.BPM_MIN] ?: 0L
                        heartDataBean.max = aggregationResult[HeartRateRecord.BPM_MAX] ?: 0L
                        healthConnectActiveDataBean.heartDataBean = heartDataBean
                        EvydLog.d2File(
                            tag,
                            "输入的活动\n" +
                                    "healthConnectActiveDataBean=${item.name}\n" +
                                    "healthConnectActiveDataBean=${mst}\n" +
                                    "healthConnectActiveDataBean=${med}\n" +
                                    "step=${aggregationResult[StepsRecord.COUNT_TOTAL]},\n" +
                                    "Calories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]},\n" +
                                    "inCalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories}\n" +
                                    "inJoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inJoules}\n" +
                                    "inKilocalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories}\n" +
                                    "inKilojoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilojoules}\n" +
                                    "DistanceRecord=${aggregationResult[DistanceRecord.DISTANCE_TOTAL]},\n" +
                                    "ExerciseSessionRecord=${aggregationResult[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]}"
                        )
                    }

                    // This is added even when aggregationResult is null, so an input session keeps
                    // its times and speed. A non-input session in the same case is dropped (see
                    // the non-input branch above).
                    mListUserInput.add(healthConnectActiveDataBean)
                }
            }

            // Fixes the order that the return value carries: input sessions first, then non-input
            // ones, each in the order the provider returned the sessions.
            allListBean.clear()
            allListBean.addAll(mListUserInput)
            allListBean.addAll(mListDataNoUserInput)
            for (item in allListBean) {
                EvydLog.d2File(
                    tag,
                    "上传的所有活动内容\n" +
                            "名字=${item.name}\n" +
                            "开始时间=${
                                timeStr(item.startTime!!)
                            }\n" +
                            "结束时间=${
                                timeStr(item.endTime!!)
                            }\n" +
                            "是否是用户输入=${item.isUserInput}\n" +
                            "step=${item.stepAmount},\n" +
                            "Calories=${item.caloriesAmount},"
                )
            }
            // totalDataCallback and allMidDataCallback receive mListExerciseData, the per-session
            // beans holding times, type and the input flag but no measurements.
            // negativeDateCallback receives the fully measured input-session beans.
            listener?.requestTimes(allHCTimes)
            listener?.totalDataCallback(mListExerciseData)
            listener?.negativeDateCallback(mListUserInput)
            listener?.allMidDataCallback(mListExerciseData, mListUserInput, allHCTimes)
            return allListBean
        } catch (e: Exception) {
            // Errors from the aggregate calls land here; errors from the session and speed reads
            // are caught inside those helpers and never reach this block.
            listener?.limitCallback("计算异常=${e.message}")
            e.printStackTrace()
            return mutableListOf()
        }
    }

    /**
     * Sums StepsRecord counts between startTime and endTime from one data origin only, reading
     * every page through readStepInputsParam. Example: records of 1,200 steps from that origin and
     * 800 from another give 1,200. A failure in the summing loop returns the sum reached so far,
     * and a failed read returns 0.
     */
    private suspend fun getOnlyStepLong(startTime: Long, endTime: Long): Long {
        var totalSteps: Long = 0L
        val stepsRecords: List<StepsRecord>
        try {
            stepsRecords = readStepInputsParam(startTime, endTime)
        } catch (e: Exception) {
            e.printStackTrace()
            return totalSteps
        }
        try {
            val stepList = ArrayList<HealthConnectDataBean>()
            stepsRecords.forEach { stepsRecord ->
                HealthConnectDataBean().apply {
                    // Only steps recorded by Google Fit are counted
                    if (stepsRecord.metadata.dataOrigin.packageName == "com.google.android.apps.fitness") {
                        this.startTime = stepsRecord.startTime.toEpochMilli()
                        this.endTime = stepsRecord.endTime.toEpochMilli()
                        this.stepAmount = stepsRecord.count
                        // stepAmount was set from count on the line above, so the assertion holds.
                        // With no matching records the total stays 0.
                        totalSteps += this.stepAmount!!
                        EvydLog.d2File(
                            tag,
                            "getOnlyStepLong startTime=${this.startTime} endTime=${this.endTime} stepAmount=${stepsRecord.count}"
                        )
                        stepList.add(this)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return totalSteps
    }

    /**
     * Sums TotalCaloriesBurnedRecord energy between startTime and endTime, in calories, from one
     * request without a page token. Example: records of 100 kcal and 50 kcal give 150,000. A
     * failed read or a missing client returns 0.0. Records are not filtered by origin, unlike the
     * step total.
     */
    private suspend fun getTotalCaloriesDouble(startTime: Long, endTime: Long): Double {
        var totalCalories = 0.0
        val readRecordsResponse: ReadRecordsResponse<TotalCaloriesBurnedRecord>?
        try {
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val start = Instant.ofEpochMilli(startTime)
            val end = Instant.ofEpochMilli(endTime)
            val timeRangeFilter = TimeRangeFilter.between(start, end)

            val request = ReadRecordsRequest(
                TotalCaloriesBurnedRecord::class,
                timeRangeFilter,
            )
            readRecordsResponse = healthConnectClient?.readRecords(request)
        } catch (e: Exception) {
            e.printStackTrace()
            return totalCalories
        }
        try {
            // Reached only when the read did not throw, because the first try block returns early
            // on failure.
            logReadRecord(7)
            readRecordsResponse?.let { response ->
                if (response.records.isNotEmpty()) {
                    response.records.forEach { record ->
                        totalCalories += record.energy.inCalories
                    }
                }
            }
            EvydLog.d2File(tag, "getTotalCaloriesDouble totalCalories= $totalCalories")
            return totalCalories
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return totalCalories
    }

    /**
     * Returns a single bean whose stepAmount is the step total for the window minus the steps
     * recorded inside manually entered exercise sessions, floored at zero. The total and the
     * per-window amounts come from the same single data origin. The per-window beans go to
     * negativeDateCallback and the one-element total list to totalDataCallback. In the background,
     * or on any exception after a limitCallback, it returns an empty list.
     */
    suspend fun combineOnlyStepWithoutUserInput(
        startTime: Long,
        endTime: Long,
        listener: HCLimitErrorListener?
    ): List<HealthConnectDataBean> {
        try {
            if (!AppUtils.isAppForeground()) {
                return ArrayList()
            }
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val healConnectDataBeans: MutableList<HealthConnectDataBean> = ArrayList()
            //先获取总量 allTimes. record 13
            allHCTimes++

            val allSteps = getOnlyStepLong(startTime, endTime)
            // Bean for the result; its steps are filled in only after the manual windows have been
            // subtracted.
            val healConnectCombineBean = HealthConnectDataBean()
            val temp = mutableListOf<HealthConnectDataBean>()
            val allTotalTemp = mutableListOf<HealthConnectDataBean>()
            // Holds the unsubtracted total for the listener callbacks.
            val healConnectDataTotalBean = HealthConnectDataBean().apply {
                stepAmount = allSteps
                this.startTime = startTime
                this.endTime = endTime
            }
            allTotalTemp.add(healConnectDataTotalBean)

            // Counts the aggregate below, which has no origin filter and whose end lies one
            // millisecond past endTime.
            allHCTimes++
            val startInstant = Instant.ofEpochMilli(startTime)
            val endInstant = Instant.ofEpochMilli(endTime + 1)
            val aggregateRequestBuilder =
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                )
            val aggregatedHCStepsLong =
                healthConnectClient?.aggregate(aggregateRequestBuilder)?.get(StepsRecord.COUNT_TOTAL)
            logReadRecord(13)


            val exerciseRecordList =
                readExerciseInputsParam(startTime, endTime, object : ExerciseResultListener {
                    override fun limitCallback(msg: String) {
                        listener?.limitCallback(msg)
                    }
                })

            val mapNegativeTime: MutableList<TimeFragment> = ArrayList()
            // Manual-entry sessions become subtraction windows. Each end is pushed one millisecond
            // out, as in the other methods that build windows.
            if (!exerciseRecordList.isNullOrEmpty()) {
                for (exerciseSessionRecord: ExerciseSessionRecord in exerciseRecordList) {
                    val exerciseRecordTemp = exerciseSessionRecord
                    val recordingMethod =
                        exerciseSessionRecord?.metadata?.recordingMethod
                            ?: 0
                    // recording method 3 marks manually entered sessions
                    if (recordingMethod == 3) {
                        mapNegativeTime.add(
                            TimeFragment(
                                exerciseRecordTemp.startTime.toEpochMilli(),
                                exerciseRecordTemp.endTime.toEpochMilli() + 1
                            )
                        )
                    }
                }
            }

            EvydLog.d2File(
                tag,
                ("combineOnlyStepWithoutUserInput readExerciseInputsParam()" +
                        "------>mapNegativeTime=" + mapNegativeTime)
            )

            //去重叠处理
            val mapNegativeTimeTemp = doOverlapTimeRange(mapNegativeTime)
            // Replaces the raw windows with the merged ones, so time shared by two sessions is
            // subtracted only once.
            mapNegativeTime.clear()
            mapNegativeTime.addAll(mapNegativeTimeTemp)

            EvydLog.d2File(
                tag,
                ("combineOnlyStepWithoutUserInput readExerciseInputsParam()" +
                        "------>mapNegativeTimeTemp=" + mapNegativeTimeTemp)
            )


            healConnectCombineBean.startTime = startTime
            healConnectCombineBean.endTime = endTime
            // Whole-window length in milliseconds; for example, a window from 0 to 86,400,000
            // gives 86,400,000.
            healConnectCombineBean.activeTime = healConnectCombineBean.endTime - healConnectCombineBean.startTime


            var allExerciseSteps: Long = 0
            for (timeFragment2: TimeFragment in mapNegativeTime) {
                val exerciseStartTime: Long = timeFragment2.startTime
                val exerciseEndTime: Long = timeFragment2.endTime
                // One count per merged window.
                allHCTimes++
                //record 14
                val healConnectDataBean = HealthConnectDataBean().apply {
                    this.startTime = exerciseStartTime
                    this.endTime = exerciseEndTime
                }
                //正向逻辑，算出某部分运动的所以step总量,
                val exerciseStartInstant = Instant.ofEpochMilli(exerciseStartTime)
                val exerciseEndInstant = Instant.ofEpochMilli(exerciseEndTime)
                // Filtered to the same origin as getOnlyStepLong, so the subtracted steps come
                // from the same source as the total.
                val exerciseAggregateRequestBuilder =
                    AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(
                            exerciseStartInstant,
                            exerciseEndInstant
                        ),
                        dataOriginFilter = setOf(DataOrigin("com.google.android.apps.fitness"))
                    )
                // Counted before the aggregate, so a request that throws is still counted.
                logReadRecord(14)
                val exerciseAggregatedHCStepsLong =
                    healthConnectClient?.aggregate(exerciseAggregateRequestBuilder)
                // With a null client the window gets no step amount and adds nothing to
                // allExerciseSteps, but its bean is still listed.
                exerciseAggregatedHCStepsLong?.let {
                    val exerciseLong = exerciseAggregatedHCStepsLong.get(StepsRecord.COUNT_TOTAL)
                        ?: 0L
                    healConnectDataBean.stepAmount = exerciseLong
                    allExerciseSteps += exerciseLong
                }
                temp.add(healConnectDataBean)
            }
            // Example: 10,000 total steps with manual windows of 1,500 and 500 gives 8,000. If the
            // windows add up to more than the total, the result is clamped to 0.
            healConnectCombineBean.stepAmount = (allSteps - allExerciseSteps).coerceAtLeast(0L)



            healConnectDataBeans.add(healConnectCombineBean)

            //HC请求总次数record, allTimes
            listener?.requestTimes(allHCTimes)
            //其他纬度，负向计算每个纬度的数据集合
            listener?.negativeDateCallback(temp)
            //总量依然一个
            listener?.totalDataCallback(allTotalTemp)
            //AllTime
            listener?.allMidDataCallback(allTotalTemp, temp, allHCTimes)

            return healConnectDataBeans
        } catch (e: Exception) {
            listener?.limitCallback("计算异常=" + e.message)
            e.printStackTrace()
        }

        // Reached only after the catch; the normal path returns above.
        return ArrayList()
    }

    /**
     * Returns a single bean whose caloriesAmount is the window's total calories minus the calories
     * aggregated inside manually entered sessions. The total comes from summing records in one
     * read; the window amounts come from aggregates over merged session ranges, and neither is
     * origin-filtered. In the background, or on errors after a limitCallback, it returns an empty
     * list.
     */
    suspend fun combineOnlyCaloriesWithoutUserInput(
        start: Long,
        end: Long,
        listener: HCLimitErrorListener? = null
    ): List<HealthConnectDataBean> {
        try {
            if (!AppUtils.isAppForeground()) {
                return arrayListOf()
            }
            //初始化检查权限
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val resultList = arrayListOf<HealthConnectDataBean>()
            // Counts the total-calorie read; the session read and each window are counted
            // separately.
            allHCTimes++
            val totalCaloriesDouble = getTotalCaloriesDouble(start, end)
            val resultData = HealthConnectDataBean()
            // Keyed by session start in milliseconds. Two manual sessions that start at the same
            // instant collapse into one entry holding the end of the one iterated later, before
            // any merging happens.
            val timeList = mutableMapOf<Long, Long>()
            val periodList = arrayListOf<HealthConnectDataBean>()
            val totalList = arrayListOf<HealthConnectDataBean>()
            val totalData = HealthConnectDataBean()
            totalData.caloriesAmount = totalCaloriesDouble
            totalData.startTime = start
            totalData.endTime = end
            totalList.add(totalData)
            allHCTimes++
            // Collect the time ranges of manually entered exercise sessions
            readExerciseInputsParam(start, end, object : ExerciseResultListener {
                override fun limitCallback(msg: String) {
                    listener?.limitCallback(msg)
                }
            })?.forEachIndexed { _, it ->
                if (it?.metadata?.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY) {
                    val startLong = it.startTime.toEpochMilli()
                    // End pushed one millisecond out, matching the step method.
                    val endLong = it.endTime.toEpochMilli() + 1
                    timeList[startLong] = endLong
                }
            }
            resultData.startTime = start
            resultData.endTime = end
            // Starts from the unsubtracted total, so with no manual sessions the result equals the
            // read total.
            var rest = totalCaloriesDouble
            if (timeList.isNotEmpty()) {
                var sumCalories = 0.0
                // Sorts windows by start before merging, which is the order doOverlapTimeRange
                // expects. Inside this loop the destructured start and end shadow the method
                // parameters, so they hold the window bounds here.
                for ((start, end) in doOverlapTimeRange(timeList.map { TimeFragment(it.key, it.value) }
                    .sortedBy { it.startTime }).map { it.startTime to it.endTime }) {
                    allHCTimes++
                    val healthConnectDataBean = HealthConnectDataBean()
                    healthConnectDataBean.startTime = start
                    healthConnectDataBean.endTime = end
                    val startTime = Instant.ofEpochMilli(start)
                    val endTime = Instant.ofEpochMilli(end)
                    val read = AggregateRequest(
                        setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                        TimeRangeFilter.between(startTime, endTime)
                    )
                    // Counted before the aggregate runs.
                    logReadRecord(15)
                    // With a null client the window's caloriesAmount keeps its default and nothing
                    // is added to sumCalories.
                    healthConnectClient?.aggregate(read)?.let{
                        healthConnectDataBean.caloriesAmount = it[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories ?: 0.0
                        sumCalories += (it[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories ?: 0.0)
                    }
                    periodList.add(healthConnectDataBean)
                }
                // Calories left after removing manual sessions, e.g. total 2000 with sessions of
                // 300 and 200 gives 1500. Overlapping sessions are merged first, so shared time
                // is subtracted once.
                rest -= sumCalories
            }
            // Not floored at zero here, so rest is negative when the windows add up to more than
            // the read total.
            resultData.caloriesAmount = rest
            resultList.add(resultData)
            // periodList carries the calories for each window and totalList the one unsubtracted
            // total.
            listener?.requestTimes(allHCTimes)
            listener?.negativeDateCallback(periodList)
            listener?.totalDataCallback(totalList)
            listener?.allMidDataCallback(totalList, periodList, allHCTimes)
            return resultList
        } catch (e: Exception) {
            listener?.limitCallback("计算异常=${e.message}")
            e.printStackTrace()
            return arrayListOf()
        }
    }

    //汇总时间段内的健康数据，手动录入时间段内的步数和卡路里需要扣除；不在前台或出错时返回空的数据类
    suspend fun computeAllHealthWithoutInput(startTimeGT8L: Long, endTimeGT8L: Long,listener: HCLimitErrorListener? = null): HealthConnectDataBean {
        // Returned on every path. A background call gets a fresh bean with only
        // HealthConnectDataBean defaults, and an exception returns whatever fields had been set by
        // then.
        val healthConnectDataBean =
            HealthConnectDataBean()
        try {
            if (!AppUtils.isAppForeground()) {
                //如果不在前台 什么都不传
               return healthConnectDataBean
            }
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }

            var totalStep: Long = 0//总步数
            var totalCalories: Double = 0.0//总消耗能量
            var totalSpeedMilesPerHour: Double = 0.0//每小时英里的速度
            var totalSpeedinMetersPerSecond: Double = 0.0//每秒米的速度
            var totalSpeedKilometersPerHour: Double = 0.0//每小时公里的速度
            var totalHeartAvg: Long = 0//平均心率
            var totalHeartCount: Long = 0//心率测量次数
            var totalHeartMax: Long = 0//最大心率
            var totalHeartMin: Long = 0//最小心率
            var totalDistance: Double = 0.0//运动距离
            var totalActiveTime: Long = 0//运动时长
            // Merged manual-entry windows; the steps and calories inside them are later taken out
            // of the whole-range totals.
            val mapNegativeTimeRange: MutableList<TimeFragment> = ArrayList<TimeFragment>()
            // dataList receives one bean per manual window with its steps and calories.
            // negativeDateList holds the whole-range step bean. These two lists are handed to the
            // listener at the end.
            val dataList: MutableList<HealthConnectDataBean> = ArrayList<HealthConnectDataBean>()
            val negativeDateList: MutableList<HealthConnectDataBean> = ArrayList<HealthConnectDataBean>()
            // Counts the session read; ComputeExerciseListener forwards its errors to the caller's
            // listener.
            allHCTimes++
            val mapNegativeTimeResult1 = readExerciseInputsParam(startTimeGT8L, endTimeGT8L,ComputeExerciseListener(listener))
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>result="+mapNegativeTimeResult1)
            if (mapNegativeTimeResult1!=null&&mapNegativeTimeResult1.isNotEmpty()){
                mapNegativeTimeResult1.forEach {
                    if (it != null) {
                        //3表示 说明是手动填入的 需要对其单独计算
                        val metadata = it.metadata
                        if (metadata!=null&&metadata.recordingMethod==3){
                            // End widened by one millisecond, as in the other window builders.
                            mapNegativeTimeRange.add(
                                    TimeFragment(
                                            it.startTime.toEpochMilli(),
                                            it.endTime.toEpochMilli()+1
                                    )
                            )
                        }
                    }

                }
            }
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>mapNegativeTime="+mapNegativeTimeRange)
             // The merged list both refills mapNegativeTimeRange and, as mapNegativeTimeTemp,
             // drives the subtraction loop below.
             val mapNegativeTimeTemp = doOverlapTimeRange(mapNegativeTimeRange)
            mapNegativeTimeRange.clear()
            mapNegativeTimeRange.addAll(mapNegativeTimeTemp)
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>mapNegativeTimeTemp="+mapNegativeTimeTemp)
            healthConnectDataBean.startTime = startTimeGT8L
            healthConnectDataBean.endTime = endTimeGT8L
            // Counts the speed read. Speed is averaged over the whole range, and nothing is
            // removed from it for manual windows.
            allHCTimes++
            val speedData = readSpeedInputParams(healthConnectDataBean.startTime, healthConnectDataBean.endTime)
            val startTime = Instant.ofEpochMilli(startTimeGT8L)
            // End widened by one millisecond for the aggregate and for the step total; the speed
            // read above uses the unwidened end.
            val endTime = Instant.ofEpochMilli(endTimeGT8L+1)
            // totalStep is the origin-filtered record sum, not the aggregate's step count, which
            // is only logged.
            allHCTimes++
            totalStep = getOnlyStepLong(startTimeGT8L, endTimeGT8L+1)
            totalSpeedMilesPerHour = speedData?.inMilesPerHour ?: 0.0
            totalSpeedinMetersPerSecond = speedData?.inMetersPerSecond ?: 0.0
            totalSpeedKilometersPerHour = speedData?.inKilometersPerHour ?: 0.0
            var userInputStepStartTimeCount:Long = 0
            val healthConnectDataBean1 = HealthConnectDataBean()
            healthConnectDataBean1.startTime = startTimeGT8L
            healthConnectDataBean1.endTime = endTimeGT8L
            healthConnectDataBean1.stepAmount = totalStep
            healthConnectDataBean1.caloriesAmount = totalCalories
            negativeDateList.add(healthConnectDataBean1)
            // Whole-range aggregate; its calories, duration, heart and distance values become the
            // starting totals.
            allHCTimes++
            val aggregateRequest = AggregateRequest(setOf(
                StepsRecord.COUNT_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                HeartRateRecord.MEASUREMENTS_COUNT,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_MAX,
                DistanceRecord.DISTANCE_TOTAL),
                TimeRangeFilter.between(startTime, endTime))
            logReadRecord(16)
            val mapAggregate = healthConnectClient?.aggregate(aggregateRequest)
            // With a null client every total except steps and speed stays at 0.
            if (mapAggregate != null) {
                //步数
                val aggregateCountStep = mapAggregate.get(StepsRecord.COUNT_TOTAL) ?: 0
                //卡路里
                val aggregateCountCalories = (mapAggregate.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inCalories ?: 0.0)

                //时长
                healthConnectDataBean.exerciseData = (mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))
                // Duration converted to milliseconds, while exerciseData keeps the Duration
                // itself.
                totalActiveTime += (mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))?.toMillis() ?: 0L
                //平均心率
                val aggregateHeartAvg = mapAggregate.get(HeartRateRecord.BPM_AVG) ?: 0
                //心率测量次数
                val aggregateHeartCount = mapAggregate.get(HeartRateRecord.MEASUREMENTS_COUNT) ?: 0
                //最大心率
                val aggregateHeartMax = mapAggregate.get(HeartRateRecord.BPM_MAX) ?: 0
                //最小心率
                val aggregateHeartMin = mapAggregate.get(HeartRateRecord.BPM_MIN) ?: 0
                //距离
                val aggregateDistance = (mapAggregate.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters) ?: 0.0
                val startTimeGT8L1 = timeStr(startTimeGT8L)
                val endTimeGT8L1 = timeStr(endTimeGT8L)
                val activeTime1 = timeStr(mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis() ?: 0L)

                EvydLog.d2File(tag,
                        "computeAllHealthWithoutInput" + "\u603b\u6570\u636e=" + "\nstartTime=" + startTimeGT8L1 + "\nendTime=" + endTimeGT8L1 + "\nstep="+ totalStep + ",\naggregateCountStep=" + aggregateCountStep + ",\nCalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL) + ",\ninCalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inCalories + "\ninJoules=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inJoules + "\ninKilocalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories + "\ninKilojoules=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilojoules + "\nCalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) + ",\ninCalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inCalories + "\ninJoules2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inJoules + "\ninKilocalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories + "\ninKilojoules2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilojoules + "\nDistanceRecord=" + mapAggregate.get(
                        DistanceRecord.DISTANCE_TOTAL) + ",\nExerciseSessionRecord=" + activeTime1)
                // Heart and distance figures are taken as they are and are not adjusted for the
                // manual windows below.
                totalCalories = aggregateCountCalories
                totalHeartAvg = (aggregateHeartAvg)
                totalHeartCount = (aggregateHeartCount)
                totalHeartMax = aggregateHeartMax
                totalHeartMin = aggregateHeartMin
                totalDistance = aggregateDistance
            }



            // Skipped when there are no manual windows, leaving the whole-range totals untouched.
            if (mapNegativeTimeTemp.isNotEmpty()) {
                var removeStep: Long=0
                var removeCalories:Double=0.0
                var removeHeartAvg: Long = 0
                var removeHeartMax: Long = 0
                var removeHeartMin: Long = 0
                var removeHeartCount: Long = 0
                var removeDistance: Double = 0.0
                var removeActiveTime: Long = 0
                //手动的时间需要从统计的时间内减掉
                mapNegativeTimeTemp.forEach { timeRange ->
                    val startTimeLong = timeRange.startTime
                    val endTimeLong = timeRange.endTime
                    // One count per window, covering both of its aggregate requests.
                    allHCTimes++
                        val healthConnectDataBean2 = HealthConnectDataBean()
                        healthConnectDataBean2.startTime = startTimeLong
                        healthConnectDataBean2.endTime = endTimeLong
                        val startTime2 = Instant.ofEpochMilli(startTimeLong)
                        val endTime2 = Instant.ofEpochMilli(endTimeLong)
                        val aggregateRequest2 = AggregateRequest(setOf(StepsRecord.COUNT_TOTAL,
                            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                            HeartRateRecord.MEASUREMENTS_COUNT,
                            HeartRateRecord.BPM_AVG,
                            HeartRateRecord.BPM_MIN,
                            HeartRateRecord.BPM_MAX,
                            DistanceRecord.DISTANCE_TOTAL),
                            TimeRangeFilter.between(startTime2, endTime2))
                        logReadRecord(17)
                        val mapAggregate2 = healthConnectClient?.aggregate(aggregateRequest2)
                        // Steps come from the same single source as totalStep.
                        val fitSteps2 = healthConnectClient?.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL),
                            TimeRangeFilter.between(startTime2, endTime2),
                            setOf(DataOrigin("com.google.android.apps.fitness"))))?.get(StepsRecord.COUNT_TOTAL) ?: 0
                        // When the general aggregate is null, the window adds nothing, even if the
                        // origin-filtered step value was read, and the window bean is left out of
                        // dataList.
                        if (mapAggregate2 != null) {
                            //步数
                            healthConnectDataBean2.stepAmount = fitSteps2
                            //卡路里
                             healthConnectDataBean2.caloriesAmount = (mapAggregate2.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inCalories ?: 0.0)
                            // Only windows with a general aggregate appear in the list passed to
                            // negativeDateCallback.
                            dataList.add(healthConnectDataBean2)
                            //步数
                           removeStep +=  fitSteps2
                            //卡路里
                            removeCalories += (mapAggregate2.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inCalories ?: 0.0)
                            //时长
                            removeActiveTime += (mapAggregate2.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))?.toMillis()
                                ?: 0L
                            //平均心率
                            val aggregateHeartAvg = mapAggregate2.get(HeartRateRecord.BPM_AVG) ?: 0
                            //心率测量次数
                            val aggregateHeartCount =
                                mapAggregate2.get(HeartRateRecord.MEASUREMENTS_COUNT) ?: 0
                            //最大心率
                            val aggregateHeartMax = mapAggregate2.get(HeartRateRecord.BPM_MAX) ?: 0
                            //最小心率
                            val aggregateHeartMin = mapAggregate2.get(HeartRateRecord.BPM_MIN) ?: 0
                            //距离
                            val aggregateDistance =
                                (mapAggregate2.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters) ?: 0.0

                            removeHeartAvg += (aggregateHeartAvg)
                            removeHeartCount += (aggregateHeartCount)
                            removeHeartMax +=aggregateHeartMax
                            removeHeartMin +=aggregateHeartMin
                            removeDistance += aggregateDistance

                            val startTimeGT8L1 = timeStr(startTimeLong)
                            val endTimeGT8L1 = timeStr(endTimeLong)
                            val activeTime2 = timeStr(mapAggregate2.get(
                                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis() ?: 0L)
                            EvydLog.d2File(tag,
                                    "computeAllHealthWithoutInput" + "\u624b\u52a8\u7684=" + "\nstartTime=" + startTimeGT8L1 + "\nendTime=" + endTimeGT8L1 + "\nstep="+ mapAggregate2.get(StepsRecord.COUNT_TOTAL) + ",\nCalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL) + ",\ninCalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inCalories + "\ninJoules=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inJoules + "\ninKilocalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories + "\ninKilojoules=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilojoules + "\nCalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) + ",\ninCalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inCalories + "\ninJoules2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inJoules + "\ninKilocalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories + "\ninKilojoules2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilojoules + "\nDistanceRecord=" + mapAggregate2.get(
                                    DistanceRecord.DISTANCE_TOTAL) + ",\nExerciseSessionRecord=" + activeTime2)
                        }

                }
                // Only steps and calories are subtracted; heart, distance and active time keep
                // their whole-range values. Example: 9,000 total steps with 2,000 inside manual
                // windows leaves 7,000, and 2,000 is reported as userInputStepAmount.
                totalStep -= removeStep
                userInputStepStartTimeCount += removeStep
                totalCalories -= removeCalories
            }
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput" + "\u4e0a\u62a5=" + "totalStep=" + totalStep + ",totalCalories=" + totalCalories + ",totalSpeedMilesPerHour=" + totalSpeedMilesPerHour + ",totalSpeedinMetersPerSecond=" + totalSpeedinMetersPerSecond + ",totalSpeedKilometersPerHour=" + totalSpeedKilometersPerHour + ",totalHeartAvg=" + totalHeartAvg + ",totalHeartCount=" + totalHeartCount + ",totalHeartMax=" + totalHeartMax + ",totalHeartMin=" + totalHeartMin + ",totalDistance=" + totalDistance + ","
            )
            // Every total that is zero or negative is reported as 0; for example, a step total of
            // 3,000 with 3,500 inside manual windows becomes 0.
            healthConnectDataBean.stepAmount = (if (totalStep > 0) totalStep else 0)
            healthConnectDataBean.userInputStepAmount = (if (userInputStepStartTimeCount > 0) userInputStepStartTimeCount else 0.toLong())
            healthConnectDataBean.caloriesAmount =
                (if (totalCalories > 0) totalCalories else 0.toDouble())
            healthConnectDataBean.activeTime =
                (if (totalActiveTime > 0) totalActiveTime else 0.toLong())
            val speedDataBean =
                HealthConnectDataBean.SpeedDataBean()
            speedDataBean.inKilometersPerHour =
                (if (totalSpeedKilometersPerHour > 0) totalSpeedKilometersPerHour else 0.toDouble())
            speedDataBean.inMilesPerHour =
                (if (totalSpeedMilesPerHour > 0) totalSpeedMilesPerHour else 0.toDouble())
            speedDataBean.inMetersPerSecond =
                (if (totalSpeedinMetersPerSecond > 0) totalSpeedinMetersPerSecond else 0.toDouble())
            healthConnectDataBean.speedData = speedDataBean
            healthConnectDataBean.distanceData =
                (if (totalDistance > 0) totalDistance else 0.toDouble())
            val heartDataBean =
                HealthConnectDataBean.HeartDataBean()
            heartDataBean.measureCount = (if (totalHeartCount > 0) totalHeartCount else 0.toLong())
            heartDataBean.avg = (if (totalHeartAvg > 0) totalHeartAvg else 0.toLong())
            // min is 0 when no heart samples were found, because the aggregate then yields null
            // and the default 0 is used.
            heartDataBean.min = (if (totalHeartMin > 0) totalHeartMin else 0.toLong())
            heartDataBean.max = (if (totalHeartMax > 0) totalHeartMax else 0.toLong())
            healthConnectDataBean.heartDataBean = heartDataBean
            // The callbacks run only on success; on failure the catch reports through
            // limitCallback instead.
            listener?.requestTimes(allHCTimes)
             listener?.negativeDateCallback(dataList)
            listener?.totalDataCallback(negativeDateList)
            listener?.allMidDataCallback(negativeDateList, dataList, allHCTimes)
        } catch (e: Exception) {
            // The method still returns the partly filled bean after an error.
            listener?.limitCallback("计算的="+e.message)
            e.printStackTrace()
        }
        return healthConnectDataBean
    }

    //合并有重叠的时间区间
    private fun doOverlapTimeRange(startEndList: List<TimeFragment>): List<TimeFragment> {
        // Merges in one pass by comparing each range only with the last range kept, so it expects
        // the list ordered by startTime. A range starting at or after the last end is kept
        // separately, a range inside the last one is dropped, and any other overlap extends the
        // last range to the current end. Example: [1,5],[3,8],[10,12] becomes [1,8],[10,12], and
        // the flag triggers one more pass that changes nothing. An empty list returns empty.
        val resultList = mutableListOf<TimeFragment>()
        var isOverlap = false//定义一个标志 标记区间是否有重叠 有重叠 需要递归调用本方法 找出完美的区间
        for (currentRange in startEndList) {
            if (resultList.isEmpty()) {
                resultList.add(currentRange)
                continue
            }

            val lastRangeInResultList = resultList.last()

            // Touching ranges stay apart: [1,5] and [5,7] are not merged.
            if (currentRange.startTime >= lastRangeInResultList.endTime) {
                resultList.add(currentRange)
                continue
            }
            // Example: with [1,10] kept, [3,6] lies fully inside and is skipped without setting
            // the flag.
            if (lastRangeInResultList.startTime <= currentRange.startTime && lastRangeInResultList.endTime >= currentRange.endTime) {
                continue
            }
            // Reached only when the current range starts before the last end and ends after it;
            // the last range is replaced by one running from its start to the current end.
            resultList.removeAt(resultList.lastIndex)
            resultList.add(
                TimeFragment(
                    lastRangeInResultList.startTime,
                    currentRange.endTime
                )
            )
            isOverlap = true
        }
        // Each pass that sets the flag shortens the list by at least one range, so the recursion
        // depth is bounded by the list size.
        return if (isOverlap) {
            doOverlapTimeRange(resultList)
        } else {
            resultList
        }
    }


    /**
     * 获取 health connect 的体重，时间先转换为GT8时间
     */
    suspend fun getGM8Weight( startTime: Long, endTime: Long): List<WeightRecord>? {
        // Both bounds pass through DateUtils.getGT8Time before the read. The result is never null
        // even though the return type allows it, and it is empty in the background or on error.
        return  readWeightInputsParam(DateUtils.getGT8Time(startTime), DateUtils.getGT8Time(endTime))
    }

    /**
     * Named form of the anonymous forwarders used elsewhere: passes session-read errors to an
     * optional HCLimitErrorListener and does nothing when that listener is null.
     */
    private class ComputeExerciseListener(private val listener: HCLimitErrorListener?) :
        ExerciseResultListener {
        override fun limitCallback(errorMsg: String) {
            listener?.limitCallback(errorMsg)
        }
    }
}

/**
 * Minimum supported SDK version for Health Connect API
 */
const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.O_MR1
/**
 * Returns every key mapped to value, in the map's key order, and an empty list when none match.
 * Each key costs one lookup, so the call is linear in the size of the map.
 */
fun <K, V>Map<K, V>.keysByValue(value: V): List<K> = keys.filter { get (it) == value }
/**
 * Prefixes the name with GF# and changes nothing else; an empty name yields just the prefix.
 */
fun mapExerciseNameForFit(name: String): String {
        return "GF#$name"
}
/**
 * Returns a one-entry map from the type to a HC#-prefixed name. When several names in the
 * library's string-to-int table share the type, each one overwrites the same key and the last one
 * iterated remains.
 */
fun mapExerciseNameAndTypeForHealthConnect(type: Int): MutableMap<Int, String> {
    val map = mutableMapOf<Int, String>()
    if (ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP.containsValue(type)){
        ExerciseSessionRecord.EXERCISE_TYPE_STRING_TO_INT_MAP.forEach {
            if (it.value == type){
                val value = it.value
                val key = "HC#"+it.key
                map[value] = key
            }
        }
       if (map.isNotEmpty()){
           return map
       }
    }
    // A type absent from the table maps EXERCISE_TYPE_OTHER_WORKOUT, not the given type, to
    // HC#workout.
    map[ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT] = "HC#" + "workout"
    return map
}


/**
 * Maps an exercise type id to the target activity id and its display name.
 */
fun setExerciseTypeAndName(type: Int):MutableMap<Int, String> {
    // Returns a one-entry map from a target id to a display name. Several input types share one
    // target; for example, 8 and 9 both give 10004 Cycling. Any type not listed gives 99999 Other
    // Physical Activity.
    val map = mutableMapOf<Int, String>()

    when (type) {
        2 -> map[10002] = "Badminton"
        5 -> map[10003] = "Basketball"
        8, 9 -> map[10004] = "Cycling"
        16 -> map[10005] = "Dancing"
        25 -> map[10006] = "Elliptical exercise"
        37 -> map[10008] = "Hiking"
        60 -> map[10015] = "Skating"

        39 -> map[10011] = "Roller blading"
        36 -> map[10012] = "Rope jumping"
        50 -> map[10010] = "Racquet"
        53, 54 -> map[10013] =
            "Rower, light effort"

        57 -> map[10021] = "Treadmill running"
        56 -> map[10025] = "Running"
        28, 29 -> map[10007] = "Football"

        68, 69 -> map[10017] =
            "Stair climbing"

        73, 74 -> map[10018] =
            "Swimming, recreational"

        75, 76 -> map[10020] =
            "Tennis"
        79 -> map[10023] = "Brisk walking"
        31 -> map[10027] = "Frisbee"
        32 -> map[10028] = "Golf"
        83 -> map[10026] = "Yoga"
        else -> map[99999] = "Other Physical Activity"
    }

    return map
}

/**
 * Formatting used by the log messages in this file; it delegates to DateUtils.timeToDataStr.
 */
fun timeStr(time: Long): String {
    return  DateUtils.timeToDataStr(time)
}
