/*
 * Immutable start and end times paired with a mutable, nullable upload status.
 */
package egnc.moh.obdetia.health

import egnc.moh.obdetia.health.net.UploadStatus

data class TimeTaskOptions(
    val starTime: Long,
    val endTime: Long,
    var data: UploadStatus?,
)
