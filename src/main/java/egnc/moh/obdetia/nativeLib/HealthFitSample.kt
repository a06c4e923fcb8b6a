/*
 * Models a fitness session as an array of timeline segments. startOrResume appends an open segment
 * with fresh random keys. pause closes the last segment if it is open, addLocation extends the
 * last segment's path, and stop closes both the last segment and the session. Times and segments
 * change only through these methods, and the session parcels as key, start, end, then the segment
 * array.
 */
package egnc.moh.obdetia.nativeLib

import android.os.Parcel
import android.os.Parcelable

/**
 * A fitness session made of timeline samples, one per start or resume.
 */


class HealthFitSample(
    startTime: Long,
    endTime: Long = 0,
    val key: String = startTime.toString(),
    samples: Array<HealthTimeLineSample> = emptyArray()
) : Parcelable {
    var startTime: Long = startTime
        private set
    var endTime: Long = endTime
        private set
    var samples: Array<HealthTimeLineSample> = samples
        private set

    /**
     * Reads fields in the order writeToParcel writes them; a missing key becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        key = parcel.readString() ?: "",
        startTime = parcel.readLong(),
        endTime = parcel.readLong(),
        samples = readParcelableArrayTyped(
            parcel,
            HealthTimeLineSample::class.java.classLoader,
            HealthTimeLineSample::class.java
        )!!.map { it as HealthTimeLineSample }.toTypedArray()
    ) {
    }


    /**
     * Needs at least one segment, because last() throws on an empty array; the same holds for
     * pause and addLocation. stop overwrites an end time that pause already set.
     */
    fun stop(time: Long = System.currentTimeMillis()) {
        samples.last().endTime = time
        endTime = time
    }

    fun pause(time: Long = System.currentTimeMillis()) {
        samples.last().let {
            // Only an open segment (endTime 0) is closed, so a second pause keeps the first pause
            // time.
            if (it.endTime == 0L) {
                it.endTime = time
            }

        }
    }

    fun startOrResume(time: Long = System.currentTimeMillis()) {
        // plus returns a new array holding the old segments and the new one, which starts with
        // zero totals and an empty path.
        samples =
            samples.plus(
                HealthTimeLineSample(
                    key = generateUUID(),
                    pathKey = generateUUID(),
                    startTime = time,
                    endTime = 0,
                    steps = 0,
                    calories = .0,
                    distance = .0,
                    stepSpeed = .0,
                    path = emptyArray()
                )
            )
    }

    fun addLocation(location: LocationSample) {
        samples.last().let {
            it.path = it.path.plus(location)
        }

    }

    companion object CREATOR : Parcelable.Creator<HealthFitSample> {
        override fun createFromParcel(parcel: Parcel): HealthFitSample {
            return HealthFitSample(parcel)
        }

        override fun newArray(size: Int): Array<HealthFitSample?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeLong(startTime)
        dest.writeLong(endTime)
        dest.writeParcelableArray(samples, flags)

    }

    override fun describeContents(): Int {
        return 0
    }
}
