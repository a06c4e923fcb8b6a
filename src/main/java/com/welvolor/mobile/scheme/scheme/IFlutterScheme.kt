/*
 * Takes untyped arguments and may report back a success flag with a payload.
 */
package com.welvolor.mobile.scheme.scheme

interface IFlutterScheme {
    fun process(arguments: Any?, callback: ((success: Boolean, any: Any?) -> Unit)?)
}
