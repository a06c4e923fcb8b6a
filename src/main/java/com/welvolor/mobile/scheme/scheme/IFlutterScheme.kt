package com.welvolor.mobile.scheme.scheme

interface IFlutterScheme {
    /**
     * Both the success flag and the payload passed to the callback may be null.
     */
    fun process(arguments: Any?, callback: (success: Boolean?, any: Any?) -> Unit)
}
