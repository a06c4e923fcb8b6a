package egnc.moh.base.web.manager.health

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

// Reads exercise, active calorie and step records from Health Connect.
class HealthConnectManager private constructor(private val context: Context) {
    private var healthConnectClient: HealthConnectClient? = null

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
            // The bounds are epoch milliseconds, so 1_000 becomes one second after the epoch.
            val instantFrom = Instant.ofEpochMilli(start)
            val instantTo = Instant.ofEpochMilli(end)
            val response =
                healthConnectClient?.readRecords(
                    ReadRecordsRequest(
                        ExerciseSessionRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(instantFrom, instantTo)
                    )
                )
            logReadRecord(4)
            // A null response (no client after the init attempt) gives the same empty list as a
            // range with no records.
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            // Of the three reads, only the exercise read reports failures to a listener; an
            // exception without a message is passed as the text "null".
            listener?.limitCallback(e.message.toString())
            return emptyList()
        }
    }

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
            val response =
                healthConnectClient?.readRecords(
                    ReadRecordsRequest(
                        StepsRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(instantFrom, instantTo)
                    )
                )
            logReadRecord(6)
            return response?.records ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    companion object {
        @Volatile
        private var instance: HealthConnectManager? = null

        /**
         * Synchronized so that concurrent first calls create one instance; the context passed on
         * later calls is ignored.
         */
        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                // The singleton keeps the application context, so it never holds on to the
                // Activity or Service that first asked for it.
                instance = HealthConnectManager(context.applicationContext)
            }
            return instance!!
        }

        /**
         * Read permissions for the three record types this class reads.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        val permissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        )
    }
}
