/*
 * Error codes for scheme callbacks; notImplement marks an unmatched scheme.
 */
package com.welvolor.mobile.scheme.scheme

object SCHEMEErrorCode {

    @JvmStatic
    val notImplement = -1
    val unkown = -2
}
