@file:JvmName("HealthDataUtilKt")

package egnc.moh.obdetia.health.fit

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

// 扩展 Task 以支持协程
suspend fun Task<Void>.awaitVoid() = suspendCoroutine<Unit> {
    // Resumes from listeners, so the calling thread is not blocked while the task runs.
    this.addOnSuccessListener { result ->
        it.resume(Unit)
    }
    this.addOnFailureListener { error ->
        it.resumeWithException(error)
    }
}

// 扩展 Task 以支持协程
suspend fun <TResult> Task<TResult>.await() = suspendCoroutine<TResult> {
    // Resumes from a completion listener, so the calling thread is not blocked; a task failure or
    // cancellation is rethrown to the caller.
    this.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            it.resume(task.result)
        } else {
            it.resumeWithException(
                task.exception ?: java.util.concurrent.CancellationException("Task was cancelled")
            )
        }
    }
}
