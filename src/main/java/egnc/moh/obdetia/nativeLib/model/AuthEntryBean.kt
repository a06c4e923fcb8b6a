package egnc.moh.obdetia.nativeLib.model

/**
 * One identity-check method offered to the member: "nam", "digital_id" or "identity".
 */
class AuthEntryBean(
    val certifyType: String = "",
    val certifyTitle: String = "",
    val certifyDesc: String = "",
    val url: String = "",
    val iss: String = "",
    val disabled: Boolean = false,
    val showIdentityAgreement: Int = 0
)
