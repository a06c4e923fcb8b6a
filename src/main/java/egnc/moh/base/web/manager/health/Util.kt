package egnc.moh.base.web.manager.health

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until the task finishes. Success resumes with Unit, and failure rethrows the task's
 * exception.
 */
suspend fun Task<Void>.awaitVoid() = suspendCoroutine<Unit> { cont ->
    addOnSuccessListener { cont.resume(Unit) }
    addOnFailureListener { ex -> cont.resumeWithException(ex) }
}

suspend fun <T : Any> Task<T>.await(): T = suspendCoroutine { cont ->
    try {
        // Blocks the calling thread for up to 30 seconds. A timeout or failure is rethrown to the
        // caller. Tasks.await throws if called on the main thread.
        val result = Tasks.await(this, 30, TimeUnit.SECONDS)
        cont.resume(result)
    } catch (ex: Exception) {
        cont.resumeWithException(ex)
    }
}
