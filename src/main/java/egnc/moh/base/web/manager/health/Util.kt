/*
 * Coroutine bridges for Play services Task objects. Each extension suspends the calling coroutine
 * until the task reports back through its listeners, then resumes it with the task's value or
 * throws the task's exception.
 */
package egnc.moh.base.web.manager.health

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Resumes with Unit on success, so the task's own value is never read.
 */
suspend fun Task<Void>.awaitVoid() = suspendCoroutine<Unit> { cont ->
    addOnSuccessListener { cont.resume(Unit) }
    addOnFailureListener { ex -> cont.resumeWithException(ex) }
}

suspend fun <T : Any> Task<T>.await(): T = suspendCoroutine { cont ->
    // Suspends until the task completes. A failure or cancellation is rethrown to the caller.
    addOnCompleteListener { t ->
        if (t.isSuccessful) {
            cont.resume(t.result)
        } else {
            // An unsuccessful task without an exception is the canceled case, so a
            // CancellationException is thrown for it.
            cont.resumeWithException(t.exception ?: CancellationException("Task is already canceled"))
        }
    }
}
