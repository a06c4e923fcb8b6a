/*
 * Maps one activity record from JSON with Gson; every field is nullable, so a key missing from the
 * payload leaves that property null.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "manualSteps" is read into userInputSteps; the other properties keep the same names
 * as their keys.
 */
data class ActivityData(@SerializedName("startTs") var startTs: Long?,
                        @SerializedName("endTs") var endTs : Long?,
                        @SerializedName("steps") var steps : Long?,
                        @SerializedName("manualSteps") var userInputSteps : Long?,
                        @SerializedName("distance") var distance : Long?,
                        @SerializedName("calories") var calories : Long?,
                        @SerializedName("heartRate") var heartRate : Long?,
                        @SerializedName("activities") var activities : List<ActivityTrace>?
    )
