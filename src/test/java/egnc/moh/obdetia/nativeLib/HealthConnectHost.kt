package egnc.moh.obdetia.nativeLib

import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.datatypes.RecordTypeIdentifier
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.WeightRecordInternal
import android.health.connect.internal.datatypes.ExerciseSessionRecordInternal
import android.health.connect.internal.datatypes.SleepSessionRecordInternal
import android.health.connect.datatypes.ExerciseSessionType
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.internal.datatypes.StepsRecordInternal
import android.os.Binder
import android.os.IInterface
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * The Health Connect host as the platform has it (API 34+): its system service "healthconnect", answered here
 * through the framework's own binder interface, so the client library's real platform client talks to it. It
 * holds the records a test gives (steps as the fitness app wrote them, calories, distance, heart rate, weights,
 * exercise sessions, sleep sessions) and answers aggregate and record reads from them.
 * Permissions are the host's grants of the app's requested health permissions.
 */
object HealthConnectHost {

    /** Weight readings: time ms, kilograms. */
    val weights = mutableListOf<Pair<Long, Double>>()

    /** Step records: start ms, end ms, count. */
    val steps = mutableListOf<Triple<Long, Long, Long>>()

    /** Calories burnt: start ms, end ms, calories. */
    val calories = mutableListOf<Triple<Long, Long, Double>>()

    /** Distances: start ms, end ms, metres. */
    val distances = mutableListOf<Triple<Long, Long, Double>>()

    /** Heart-rate samples: time ms, beats a minute. */
    val heartRates = mutableListOf<Pair<Long, Long>>()

    /** Exercise sessions (walks) the fitness app wrote: start ms, end ms, recording method (platform Metadata's). */
    val sessions = mutableListOf<Triple<Long, Long, Int>>()

    /** Sleep sessions a sleep app wrote: start ms, end ms. */
    val sleeps = mutableListOf<Pair<Long, Long>>()

    /** The app that wrote the step records. */
    var stepsSource = "com.google.android.apps.fitness"

    fun install() {
        val type = IHealthConnectService::class.java
        val binder = Binder()
        val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "readRecords" -> (args[2] as IReadRecordsResponseCallback)
                    .onResult(ReadRecordsResponseParcel(RecordsParcel(read(args[1] as ReadRecordsRequestParcel)), -1))
                "aggregateRecords" -> (args[2] as IAggregateRecordsResponseCallback)
                    .onResult(AggregateDataResponseParcel(listOf(aggregate(args[1] as AggregateDataRequestParcel))))
                "hashCode" -> System.identityHashCode(binder)
                "equals" -> false
                "toString" -> "health connect host"
                else -> null
            }
        } as IInterface
        binder.attachInterface(service, type.name)
        ShadowServiceManager.addBinderService("healthconnect", type, service)
    }

    private fun read(request: ReadRecordsRequestParcel): List<RecordInternal<*>> {
        // Records come back in time order, as the request asks (start time, or time for instant records).
        fun <T> ordered(records: List<T>, time: (T) -> Long) =
            records.sortedBy(time).let { if (request.isAscending) it else it.reversed() }
        if (request.recordType == RecordTypeIdentifier.RECORD_TYPE_STEPS) return synchronized(steps) {
            ordered(steps.filter { it.first >= request.startTime && it.second <= request.endTime }) { it.first }
        }.map {
            StepsRecordInternal().setCount(it.third.toInt()).apply {
                setStartTime(it.first); setEndTime(it.second); setStartZoneOffset(0); setEndZoneOffset(0)
                setUuid(java.util.UUID.randomUUID()); setPackageName(stepsSource); setLastModifiedTime(it.second)
            }
        }
        if (request.recordType == RecordTypeIdentifier.RECORD_TYPE_EXERCISE_SESSION) return synchronized(sessions) {
            ordered(sessions.filter { it.first >= request.startTime && it.second <= request.endTime }) { it.first }
        }.map {
            ExerciseSessionRecordInternal().setExerciseType(ExerciseSessionType.EXERCISE_SESSION_TYPE_WALKING).apply {
                setStartTime(it.first); setEndTime(it.second); setStartZoneOffset(0); setEndZoneOffset(0); setRecordingMethod(it.third)
                setUuid(java.util.UUID.randomUUID()); setPackageName(stepsSource); setLastModifiedTime(it.second)
            }
        }
        if (request.recordType == RecordTypeIdentifier.RECORD_TYPE_SLEEP_SESSION) return synchronized(sleeps) {
            ordered(sleeps.filter { it.first >= request.startTime && it.second <= request.endTime }) { it.first }
        }.map {
            SleepSessionRecordInternal().apply {
                setStartTime(it.first); setEndTime(it.second); setStartZoneOffset(0); setEndZoneOffset(0)
                setUuid(java.util.UUID.randomUUID()); setPackageName("com.example.sleep"); setLastModifiedTime(it.second)
            }
        }
        if (request.recordType != RecordTypeIdentifier.RECORD_TYPE_WEIGHT) return emptyList()
        return synchronized(weights) { ordered(weights.filter { it.first >= request.startTime && it.first < request.endTime }) { it.first } }.map {
            WeightRecordInternal().setWeight(it.second * 1000).setTime(it.first).setZoneOffset(0)
                .setUuid(java.util.UUID.randomUUID()).setPackageName("com.example.scale").setLastModifiedTime(it.first)
        }
    }

    private fun aggregate(request: AggregateDataRequestParcel): AggregateRecordsResponse<Any> {
        val results = mutableMapOf<Int, AggregateResult<*>>()
        val stepsId = StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier
        if (stepsId in request.aggregateIds) {
            val total = synchronized(steps) {
                steps.filter { it.first >= request.startTime && it.second <= request.endTime }.sumOf { it.third }
            }
            results[stepsId] = AggregateResult(total)
        }
        fun <T> within(list: List<Triple<Long, Long, T>>) =
            synchronized(list) { list.filter { it.first >= request.startTime && it.second <= request.endTime }.map { it.third } }
        val energyId = TotalCaloriesBurnedRecord.ENERGY_TOTAL.aggregationTypeIdentifier
        if (energyId in request.aggregateIds) results[energyId] = AggregateResult(Energy.fromCalories(within(calories).sum()))
        val distanceId = DistanceRecord.DISTANCE_TOTAL.aggregationTypeIdentifier
        if (distanceId in request.aggregateIds) results[distanceId] = AggregateResult(Length.fromMeters(within(distances).sum()))
        val beats = synchronized(heartRates) { heartRates.filter { it.first >= request.startTime && it.first < request.endTime }.map { it.second } }
        if (beats.isNotEmpty()) listOf(
            HeartRateRecord.BPM_AVG to beats.sum() / beats.size, HeartRateRecord.BPM_MIN to beats.min(),
            HeartRateRecord.BPM_MAX to beats.max(), HeartRateRecord.HEART_MEASUREMENTS_COUNT to beats.size.toLong(),
        ).forEach { (type, value) ->
            if (type.aggregationTypeIdentifier in request.aggregateIds) results[type.aggregationTypeIdentifier] = AggregateResult(value)
        }
        results.values.forEach { it.setDataOrigins(listOf(stepsSource)) }
        return AggregateRecordsResponse(results)
    }

    /** The user grants the app every health permission it asks for. */
    fun grantAll() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val requested = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.filter { it.startsWith("android.permission.health.") }
        shadowOf(app).grantPermissions(*requested.toTypedArray())
        // The client reads the grants from the app's package info, as the platform keeps them there.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissionsFlags = IntArray(requestedPermissions!!.size) {
                if (requestedPermissions!![it] in requested) android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED
                else requestedPermissionsFlags?.getOrNull(it) ?: 0
            }
        }
    }
}
