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
import android.health.connect.aidl.RecordsParcel
import android.health.connect.datatypes.StepsRecord
import android.os.Binder
import android.os.IInterface
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * The Health Connect host as the platform has it (API 34+): its system service "healthconnect", answered here
 * through the framework's own binder interface, so the client library's real platform client talks to it. It
 * holds the step records and weights a test gives and answers aggregate and record reads from them.
 * Permissions are the host's grants of the app's requested health permissions.
 */
object HealthConnectHost {

    /** Weight readings: time ms, kilograms. */
    val weights = mutableListOf<Pair<Long, Double>>()

    /** Step records: start ms, end ms, count. */
    val steps = mutableListOf<Triple<Long, Long, Long>>()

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
        if (request.recordType != RecordTypeIdentifier.RECORD_TYPE_WEIGHT) return emptyList()
        return synchronized(weights) { weights.filter { it.first >= request.startTime && it.first < request.endTime } }.map {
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
        return AggregateRecordsResponse(results)
    }

    /** The user grants the app every health permission it asks for. */
    fun grantAll() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val requested = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.filter { it.startsWith("android.permission.health.") }
        shadowOf(app).grantPermissions(*requested.toTypedArray())
    }
}
