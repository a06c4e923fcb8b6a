package com.obdetia.glucometer.util

/**
 * GATT layout of the glucometer: one primary service holding a notify characteristic (packets from
 * the meter) and a write characteristic (commands to it).
 */
object Constant {
    const val GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_WRITEABLE = "00001001-0000-1000-8000-00805f9b34fb"
    const val CHARACTERISTIC_READABLE = "00001002-0000-1000-8000-00805f9b34fb"
}
