/*
 * Pairs a success flag with an optional Google Status and an optional payload.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.android.gms.common.api.Status

data class SyncBean<T>(val success: Boolean, val status: Status? = null, val data: T? = null)
