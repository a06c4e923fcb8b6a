package egnc.moh.obdetia.health

import android.health.connect.datatypes.Metadata
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * health/avg_month_step answers the daily average, over the 30 days before today, of the steps walked in the
 * exercise sessions the Health Connect host holds: steps outside a session and those of a session entered by
 * hand don't count, and each day with a session counts once (the host answers its reads in time order).
 */
@RunWith(RobolectricTestRunner::class)
class AvgMonthStepTest {

    @Test
    fun theAverageCountsTheStepsOfRecordedSessions() {
        val hour = 3600_000L
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val day3 = today - 72 * hour
        val day2 = today - 48 * hour
        // Written out of time order (the later day first): the host answers reads in time order, as a device does.
        HealthConnectHost.sessions += listOf(
            Triple(day2 + 18 * hour, day2 + 19 * hour, Metadata.RECORDING_METHOD_ACTIVELY_RECORDED),
            Triple(day3 + 10 * hour, day3 + 11 * hour, Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED),
            Triple(day3 + 15 * hour, day3 + 16 * hour, Metadata.RECORDING_METHOD_MANUAL_ENTRY),
        )
        HealthConnectHost.steps += listOf(
            Triple(day3 + 10 * hour, day3 + 10 * hour + hour / 2, 1200L), Triple(day3 + 10 * hour + hour / 2, day3 + 11 * hour, 1800L),
            Triple(day3 + 15 * hour, day3 + 16 * hour, 2000L), // in the session entered by hand
            Triple(day2 + 8 * hour, day2 + 9 * hour, 7000L), // outside any session
            Triple(day2 + 18 * hour, day2 + 19 * hour, 5000L),
        )
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        AppHost.startToFirstPage()

        val answers = mutableListOf<Any?>()
        Router.getInstance().handle("evydbh://health/avg_month_step", object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { synchronized(answers) { answers += schemeResponse.data } }
            override fun onError(code: Int, eror: Any?) { synchronized(answers) { answers += "error $code $eror" } }
        })
        waitUntil("the average") { synchronized(answers) { answers.isNotEmpty() } }
        assertEquals((1200 + 1800 + 5000) / 2, answers.first())
    }
}
