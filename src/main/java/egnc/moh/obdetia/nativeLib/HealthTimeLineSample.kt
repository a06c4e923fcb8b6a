/*
 * Holds one segment of a session: its keys, times, totals and location path. The fields are
 * mutable so HealthFitSample can close the segment and extend its path in place. Scalar fields go
 * into the parcel directly, the path goes in as a Gson JSON string, and CREATOR reads them back in
 * the same order.
 */
package egnc.moh.obdetia.nativeLib

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One segment of a fitness session with its steps and location path.
 */

data class HealthTimeLineSample(
    var key: String,
    var pathKey: String,
    var startTime: Long,
    var endTime: Long,
    var steps: Int,
    var calories: Double,
    var distance: Double,
    var stepSpeed: Double,
    var path: Array<LocationSample>

) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(pathKey)
        parcel.writeLong(startTime)
        parcel.writeLong(endTime)
        parcel.writeInt(steps)
        parcel.writeDouble(calories)
        parcel.writeDouble(distance)
        parcel.writeDouble(stepSpeed)
        // The path is written last as one JSON string, so createFromParcel must read it last too.
        parcel.writeString(Gson().toJson((path)))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HealthTimeLineSample> {
        override fun createFromParcel(parcel: Parcel): HealthTimeLineSample {
            return HealthTimeLineSample(
                key = parcel.readString() ?: "",
                pathKey = parcel.readString() ?: "",
                startTime = parcel.readLong(),
                endTime = parcel.readLong(),
                steps = parcel.readInt(),
                calories = parcel.readDouble(),
                distance = parcel.readDouble(),
                stepSpeed = parcel.readDouble(),
                path = Gson().fromJson<List<LocationSample>>(
                    parcel.readString(),
                    object : TypeToken<List<LocationSample>>() {}.type
                )!!.toTypedArray(),
            )
        }

        override fun newArray(size: Int): Array<HealthTimeLineSample?> {
            return arrayOfNulls(size)
        }
    }
}
