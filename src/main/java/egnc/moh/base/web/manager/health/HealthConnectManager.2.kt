package egnc.moh.base.web.manager.health

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.blankj.utilcode.util.ActivityUtils
import com.jeremyliao.liveeventbus.utils.AppUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant

/**
 * Singleton wrapper that reads weight, sleep and speed records from Health Connect for the
 * requested time window.
 */
class HealthConnectManager private constructor(private val context: Context) {
    private var healthConnectClient: HealthConnectClient? = null

    companion object {

        /** 要申请的健康数据权限 */
        val permissions = setOf(
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getWritePermission(WeightRecord::class),
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(SpeedRecord::class),
        )

        /**
         * 获取单例引用
         */
        @Synchronized
        fun getInstance(context: Context):HealthConnectManager {
            // Synchronized, so concurrent first calls still create a single instance.
            if (instance == null) {
                // Keep the application context so the singleton never holds on to an activity.
                val applicationContext = context.applicationContext
                instance = HealthConnectManager(applicationContext)
            }
            return instance!!
        }

    }

    /**
     * 跳转应用商店获取HealConnect
     */
    fun getHealApk() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata")
            // Limits the intent to the Play Store app; if it is missing, the start fails and the
            // exception is only logged.
            intent.setPackage("com.android.vending")
            // Started from the top activity, not the stored application context.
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
        try {
            // In the background this returns an empty list, the same result as a failed read.
            if (!AppUtils.isAppForeground()){
                return ArrayList()
            }
            if (!isHealConnectClientSuccess())
                initHealConnectClient()
            val startiInstant = Instant.ofEpochMilli(start)
            val endiInstant = Instant.ofEpochMilli(end)
            val timeRange = TimeRangeFilter.between(startiInstant, endiInstant)
            val request = ReadRecordsRequest(
                recordType = WeightRecord::class,
                timeRangeFilter = timeRange
            )
            logReadRecord(1)
            // If the client is still null after init, the result is an empty list, not an error.
            val response = healthConnectClient?.readRecords(request)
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
            // Here the read is logged after the query, whereas weight and speed log before it.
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
        val sampleList = HealthConnectDataBean.SpeedDataBean()
        try {
            // Unlike the weight and sleep reads, there is no foreground check here.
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
            val response = healthConnectClient?.readRecords(request)
            var speedInMetersPerSecond: Double
            var speedInKilometersPerHour: Double
            var speedInMilesPerHour: Double
            // With no response or no records, the bean is returned with its default fields.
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
                            // A null speed adds 0 but still counts toward the sample size.
                            speedInMetersPerSecond2 += it.speed?.inMetersPerSecond ?: 0.0
                            speedInKilometersPerHour2 += it.speed?.inKilometersPerHour ?: 0.0
                            speedInMilesPerHour2 += it.speed?.inMilesPerHour ?: 0.0
                        }
                        // Guards the division for a record without samples; that record still
                        // counts as 0 in the overall mean.
                        if (it.samples.isNotEmpty()) {
                            speedInMetersPerSecond2 /= it.samples.size
                            speedInKilometersPerHour2 /= it.samples.size
                            speedInMilesPerHour2 /= it.samples.size
                        }
                        speedInMetersPerSecond1 += speedInMetersPerSecond2
                        speedInKilometersPerHour1 += speedInKilometersPerHour2
                        speedInMilesPerHour1 += speedInMilesPerHour2
                    }
                    // Mean of per-record means, so each record weighs the same whatever its sample
                    // count. Example: record A with 2 and 4 m/s gives 3, and record B with 6 gives
                    // 6. The result is 4.5, not 4.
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

}
