/*
 * Collects the job id, timestamps and API reply for one supplement job run, then sends them as a
 * flat map through SupplementManager.instance.logReport. The owner fills the fields as the run
 * goes on and calls at most one reporting method at the end. Any field left unset is sent as 0L or
 * an empty string, so every key is always present.
 */
package egnc.moh.obdetia.health.supplement

class SupplementLogReport {
    var runStartTime: Long? = null
    var runEndTime: Long? = null
    var uploadFinish: Long? = null
    var job: String? = null
    var apiResp: String? = null
    
    /**
     * Reported when no account is logged in; at that point only the start time and the job id are
     * known.
     */
    fun unLogin(){
        SupplementManager.instance.logReport(
            mapOf(
                "login" to false,
                "runStartTime" to (runStartTime ?: 0L),
                "job" to (job ?: "")
            )
        )
    }

    /**
     * Sends permission false with only the start time and the job id, the same two values unLogin
     * sends.
     */
    fun dinedPermission(){
        SupplementManager.instance.logReport(
            mapOf(
                "permission" to false,
                "runStartTime" to (runStartTime ?: 0L),
                "job" to (job ?: "")
            )
        )
    }

    /**
     * duration is runEndTime minus runStartTime, e.g. 1000 and 1450 give 450; with runEndTime
     * unset it comes out as minus runStartTime.
     */
    fun uploadSuccess(){
        SupplementManager.instance.logReport(
            mapOf(
                "upload" to true,
                "runStartTime" to (runStartTime ?: 0L),
                "runEndTime" to (runEndTime ?: 0L),
                "duration" to ((runEndTime ?: 0L) - (runStartTime ?: 0L)),
                "uploadFinishTime" to (uploadFinish ?: 0L),
                "job" to (job ?: ""),
                "response" to (apiResp ?: "")
            )
        )
    }

    /**
     * Uses the same keys as uploadSuccess with upload false; response stays empty when no reply
     * was received.
     */
    fun uploadFail(){
        SupplementManager.instance.logReport(
            mapOf(
                "upload" to false,
                "runStartTime" to (runStartTime ?: 0L),
                "runEndTime" to (runEndTime ?: 0L),
                "duration" to ((runEndTime ?: 0L) - (runStartTime ?: 0L)),
                "uploadFinishTime" to (uploadFinish ?: 0L),
                "job" to (job ?: ""),
                "response" to (apiResp ?: ""),
            )
        )
    }
}
