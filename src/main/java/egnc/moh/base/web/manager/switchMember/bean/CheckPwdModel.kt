/*
 * Holds the result of a password check step: integer flags, status strings, lists of process steps
 * and short fields, and a target member id; only nextStep can be reassigned after construction.
 */
package egnc.moh.base.web.manager.switchMember.bean

data class CheckPwdModel(
    val biometricCheckEnable: Int,
    val certificateStatus: String,
    val isInfoComplete: Int,
    val needPwdCheck: String,
    var nextStep: String,
    val processFinish: Int,
    val processList: ArrayList<String>,
    val shortFields: ArrayList<String>,
    val targetMemberId: String,
    val ignorePwdVerifyType: String
)
