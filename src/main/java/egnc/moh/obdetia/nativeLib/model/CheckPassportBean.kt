/*
 * Result of a passport check: a pass flag, false by default, and an optional message.
 */
package egnc.moh.obdetia.nativeLib.model

class CheckPassportBean(val status: Boolean = false, val msg: String? = null)
