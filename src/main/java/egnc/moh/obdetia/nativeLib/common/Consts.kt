/*
 * Holds a shared string constant used as an identifier-type key.
 */
package egnc.moh.obdetia.nativeLib.common

object Consts {

    /**
     * 身份证号码
     */
    const val ID_TYPE_BN_NUMBER = "bnNumber"

}
