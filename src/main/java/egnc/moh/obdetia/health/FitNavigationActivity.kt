package egnc.moh.obdetia.health

import android.graphics.Bitmap

import com.google.android.gms.maps.GoogleMap

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Resumes with null if the map does not deliver a snapshot within 5 seconds
suspend fun GoogleMap.snapShot() = suspendCoroutine<Bitmap?> { continuation ->
    var isReturn = false
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            isReturn = true
            continuation.resume(null)
        }

    }, 5000)
    snapshot { bitmap ->
        timer.cancel()
        // A continuation may resume only once, so a snapshot that arrives after the timeout is
        // dropped.
        if (!isReturn) {
            continuation.resume(bitmap)
        }
    }
}
