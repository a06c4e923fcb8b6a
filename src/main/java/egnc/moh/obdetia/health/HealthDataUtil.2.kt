package egnc.moh.obdetia.health

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * 扩展方法,适配协程
 */
suspend fun Task<Void>.awaitVoid() = suspendCoroutine<Unit> { cont ->
    addOnSuccessListener {
        // A cancelled task triggers neither listener, so the coroutine stays suspended.
        cont.resume(Unit)
    }
    addOnFailureListener {
        cont.resumeWithException(it)
    }
}

suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
    try {
        // Blocks the calling thread for up to 30 seconds; a timeout resumes with TimeoutException.
        val result = Tasks.await(this, 30, TimeUnit.SECONDS)
        continuation.resume(result)
    } catch (exception: Exception) {
        continuation.resumeWithException(exception)
    }
}
