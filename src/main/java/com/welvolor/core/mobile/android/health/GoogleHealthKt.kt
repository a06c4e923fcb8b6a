/*
 * Names the Java class for this file's top-level functions GoogleHealthKt and adds a suspend await
 * for Play services Tasks that blocks with a timeout.
 */
@file:JvmName("GoogleHealthKt")

package com.welvolor.core.mobile.android.health

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Blocks the current thread in Tasks.await for up to timeout seconds (default 30), then resumes
 * with the result. A failed task throws ExecutionException and an expired wait throws
 * TimeoutException, both out of this call, and Tasks.await throws if called on the main thread.
 */
@Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
suspend fun <T> Task<T>.await(timeout: Long = 30): T {
    return suspendCoroutine { continuation ->
        continuation.resume(Tasks.await(this, timeout, TimeUnit.SECONDS))
    }
}
