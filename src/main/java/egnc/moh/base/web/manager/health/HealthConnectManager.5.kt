package egnc.moh.base.web.manager.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import com.welvolor.log.EvydLog
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant
import java.util.ArrayList

/**
 * Single instance per process, created lazily through getInstance; healthConnectClient starts null
 * and is built on demand before reads.
 */
class HealthConnectManager private constructor(private val context: Context) {

    private val tag = HealthConnectManager::class.java.simpleName

    private var healthConnectClient: HealthConnectClient? = null
    companion object {
        @Volatile
        private var instance: HealthConnectManager? = null

        /**
         * Read permissions for the three record types this class queries; a read needs the
         * matching grant.
         */
        val permissions: Set<String> = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class)
        )

        /**
         * Synchronized so concurrent first calls create only one instance.
         */
        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                // Keeps the application context, so the singleton never holds on to the caller's
                // Activity or Service context.
                instance = HealthConnectManager(context.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Returns 0 when the read throws; times are epoch milliseconds.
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
        // A failure inside the loop keeps the steps summed before it, giving a partial total.
        try {
            val stepList = ArrayList<HealthConnectDataBean>()
            stepsRecords.forEach { stepsRecord ->
                HealthConnectDataBean().apply {
                    // Only steps recorded by Google Fit are counted
                    if (stepsRecord.metadata.dataOrigin.packageName == "com.google.android.apps.fitness") {
                        this.startTime = stepsRecord.startTime.toEpochMilli()
                        this.endTime = stepsRecord.endTime.toEpochMilli()
                        this.stepAmount = stepsRecord.count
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

    private suspend fun getTotalCaloriesDouble(startTime: Long, endTime: Long): Double {
        var totalCalories = 0.0
        val readRecordsResponse: ReadRecordsResponse<TotalCaloriesBurnedRecord>?
        try {
            // Builds the client on first use; if it is still null afterwards, readRecords is
            // skipped and the total stays 0.
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val start = Instant.ofEpochMilli(startTime)
            val end = Instant.ofEpochMilli(endTime)
            // Epoch milliseconds, e.g. 0 to 86_400_000 covers the first UTC day of 1970.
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
        // Any failure here returns whatever sum was reached, and 0 when there are no records.
        try {
            logReadRecord(7)
            readRecordsResponse?.let { response ->
                if (response.records.isNotEmpty()) {
                    response.records.forEach { record ->
                        totalCalories += record.energy.calories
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

}
