/*
 * Receiver for the text messages that EventLogReport forwards once registered.
 */
package com.welvolor.core.multipicker.event

interface IMultiPickerEventReport {
    fun report(msg: String)
}
