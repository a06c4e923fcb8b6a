/*
 * Checks health/sync by filling the Health Connect host and the health backend, starting the app,
 * and then waiting for each upload the sync should make. Today's local midnight is the anchor for
 * every time, so all data falls on known days relative to the server's lastDataTs and the two
 * control times. The test first waits for the scheme answer and then polls the backend's uploads,
 * healthItems, healthDataCtrl and supplements lists, because those arrive later.
 */
package egnc.moh.obdetia.health

import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import egnc.moh.obdetia.nativeLib.TestApp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * health/sync reads the server's upload-status and uploads, day by day from its lastDataTs, the steps the
 * Health Connect host holds, with the day's calories, distance and heart rate; the weight and the sleep after their control times go to
 * health/upload (sleep as its length in seconds), moving the controls, and its supplement job to upload/supplement.
 */
@RunWith(RobolectricTestRunner::class)
class HealthSyncTest {

    @Test
    fun healthSyncUploadsEachDaySinceTheLastTimestamp() {
        // Saves the account with token "token-1" in AccountManager before the app starts, so the
        // sync runs for user u-1.
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        val hour = 3600_000L
        // The anchor is 00:00 today, local time, so today - 48 * hour + 10 * hour is 10:00 two
        // days ago.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val day = SimpleDateFormat("yyyy-MM-dd")
        HealthConnectHost.steps += Triple(today - 48 * hour + 10 * hour, today - 48 * hour + 11 * hour, 2000L)
        HealthConnectHost.steps += Triple(today - 24 * hour + 10 * hour, today - 24 * hour + 11 * hour, 4000L)
        HealthConnectHost.steps += Triple(today - 120 * hour + 10 * hour, today - 120 * hour + 11 * hour, 700L)
        HealthConnectHost.calories += Triple(today - 48 * hour + 10 * hour, today - 48 * hour + 11 * hour, 150_000.0)
        HealthConnectHost.distances += Triple(today - 48 * hour + 10 * hour, today - 48 * hour + 11 * hour, 1500.0)
        HealthConnectHost.heartRates += listOf(Pair(today - 48 * hour + 10 * hour, 90L), Pair(today - 48 * hour + 11 * hour - 1, 110L))
        HealthConnectHost.weights += Pair(today - 30 * hour, 70.5)
        // two nights of sleep, one ending before the sleep control time (noon two days ago), one after it
        HealthConnectHost.sleeps += listOf(Pair(today - 49 * hour, today - 41 * hour), Pair(today - 25 * hour, today - 17 * hour))
        val health = TestApp.BACKEND.health
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        health.control("weight", utc.format(Date(today - 48 * hour)), 0)
        // The sleep control time is noon two days ago. Of the two nights, only the one from 23:00
        // two days ago to 07:00 yesterday ends after it.
        health.control("sleep", utc.format(Date(today - 36 * hour)), 0)
        // The sync reads this timestamp, 08:00 two days ago, and starts the day-by-day upload from
        // it.
        health.lastDataTs = today - 48 * hour + 8 * hour
        // The supplement job covers the single day five days ago, for "steps".
        health.supplementJob("job-1", day.format(Date(today - 120 * hour)), day.format(Date(today - 120 * hour)), "steps")
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        AppHost.startToFirstPage()

        val answers = mutableListOf<Any?>()
        Router.getInstance().handle("evydbh://health/sync", object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { answers += schemeResponse.data }
            override fun onError(code: Int, eror: Any?) { answers += code }
        })
        waitUntil("the answer") { answers.isNotEmpty() }
        assertEquals(listOf(true), answers)

        waitUntil("the day-by-day upload") { health.uploads.isNotEmpty() }
        val days = health.uploads.first()["list"] as List<Map<String, Any>>
        // The first day starts at lastDataTs, not at midnight.
        assertEquals(today - 48 * hour + 8 * hour, (days.first()["startTs"] as Number).toLong())
        assertEquals(listOf(2000L, 4000L), days.take(2).map { (it["steps"] as Number).toLong() })
        assertEquals(listOf(150_000L, 1500L, 100L), listOf("calories", "distance", "heartRate").map { (days.first()[it] as Number).toLong() })
        waitUntil("the weight upload") { health.healthItems.any { it["name"] == "weight" } }
        assertEquals(70.5, (health.healthItems.first { it["name"] == "weight" }["value"] as Number).toDouble(), 1e-3)
        waitUntil("the sleep upload") { health.healthItems.any { it["name"] == "sleep" } }
        val sleep = health.healthItems.filter { it["name"] == "sleep" }.map { it["startTime"] to (it["value"] as Number).toLong() }
        // Only the later night is uploaded: it starts at 23:00 two days ago, and its value is 8 *
        // 3600 = 28800 seconds.
        assertEquals(setOf(utc.format(Date(today - 25 * hour)) to 8 * 3600L), sleep.toSet())
        // The sleep control moves to the end of the uploaded night, 07:00 yesterday.
        waitUntil("the sleep control to move") { health.healthDataCtrl["sleep"]!!["lastUtcTime"] == utc.format(Date(today - 17 * hour)) }
        waitUntil("the supplement upload") { health.supplements.isNotEmpty() }
        val supplement = health.supplements.first()
        assertEquals("job-1", supplement["jobId"])
        val stepList = (supplement["data"] as Map<String, Any>)["stepList"] as List<Map<String, Any>>
        // The supplement data holds exactly one step entry, the 700 from five days ago.
        assertEquals(700L, (stepList.single()["steps"] as Number).toLong())
    }
}
