/*
 * Encrypts text with a key through CallJSExt.encrypt, returning its result, which may be null.
 */
package egnc.moh.obdetia.nativeLib.utils

import egnc.moh.obdetia.activity.CallJSExt

object EvydEncryptUtil {

    fun encrypt(text: String, key: String): String? {
        return CallJSExt.encrypt(text, key)
    }
}
