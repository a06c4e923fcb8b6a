/*
 * Method names used on the scheme MethodChannel in both directions.
 */
package com.welvolor.mobile.scheme

const val nativeEvent = "native_event"
const val processEvent = "process"
const val flutterEvent = "flutter_event"
const val setProtocolEvent = "setprotocol"
const val getProtocolEvent = "getprotocol"
