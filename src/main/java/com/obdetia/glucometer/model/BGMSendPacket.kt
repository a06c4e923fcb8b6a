package com.obdetia.glucometer.model

import java.util.Calendar

/**
 * Command to the meter: header 0x5A, packet length, command (0 = start a measurement, 3 = send the
 * next stored record), the phone's clock (yy MM dd HH mm ss) and a checksum.
 */
class BGMSendPacket(cmd: Byte) {

    val data: ByteArray

    init {
        val c = Calendar.getInstance()
        val body = byteArrayOf(
            HEADER, LENGTH.toByte(), cmd,
            (c.get(Calendar.YEAR) % 100).toByte(), (c.get(Calendar.MONTH) + 1).toByte(),
            c.get(Calendar.DAY_OF_MONTH).toByte(), c.get(Calendar.HOUR_OF_DAY).toByte(),
            c.get(Calendar.MINUTE).toByte(), c.get(Calendar.SECOND).toByte()
        )
        data = body + checksum(body, body.size)
    }

    companion object {
        const val HEADER: Byte = 0x5A
        const val LENGTH = 10

        /** Sum of the first [count] bytes plus 2, low byte. */
        @JvmStatic
        fun checksum(bytes: ByteArray, count: Int): Byte {
            var sum = 2
            for (i in 0 until count) sum += bytes[i].toInt() and 0xFF
            return sum.toByte()
        }
    }
}
