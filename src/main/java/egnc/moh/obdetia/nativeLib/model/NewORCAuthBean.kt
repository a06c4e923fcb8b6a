package egnc.moh.obdetia.nativeLib.model

/**
 * The member's latest identity record on the server, read before an OCR check.
 */
class NewORCAuthBean(val idType: String? = null, val idNumber: String? = null, val profilePicLink: String? = null)
