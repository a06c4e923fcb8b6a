/*
 * Gson-mapped step record for a time span, holding a date string, start and end timestamps,
 * counted steps and manually entered steps.
 */
package egnc.moh.obdetia.health.supplement

import com.google.gson.annotations.SerializedName

class StepModel {
    /**
     * When omitted, manualSteps defaults to 0 here, unlike the no-argument constructor.
     */
    constructor(date: String?, startTs: Long?, endTs: Long?, steps: Int?, manualSteps: Int? = 0) {
        this.date = date
        this.startTs = startTs
        this.endTs = endTs
        this.steps = steps
        this.manualSteps = manualSteps
    }

    /**
     * Leaves every field null, manualSteps included.
     */
    constructor()

    @SerializedName("date")
    var date: String? = null

    @SerializedName("startTs")
    var startTs: Long? = null

    @SerializedName("endTs")
    var endTs: Long? = null

    @SerializedName("steps")
    var steps: Int? = null

    @SerializedName("manualSteps")
    var manualSteps: Int? = null

}
