package com.obdetia.glucometer.model

import java.util.Locale

/**
 * Packet from the meter: header 0x55, packet length, type, payload, checksum (as [BGMSendPacket]).
 * Payload by type: 0 info = serial number (ASCII); 2 countdown = seconds left; 3 reading =
 * yy MM dd HH mm and the value in mg/dL (16 bits, low byte first); 5 end of stored records = none.
 * A packet whose frame does not check out gets type -1.
 */
class BGMRecvPacket(value: ByteArray) {

    var type: Byte = -1
        private set
    var deviceSN: String? = null
        private set
    var countDown: Int = 0
        private set
    var dataOfmmol: Float = 0f
        private set
    var measureTime: String = ""
        private set

    init {
        val len = value.size
        if (len >= 4 && value[0] == HEADER && (value[1].toInt() and 0xFF) == len &&
            BGMSendPacket.checksum(value, len - 1) == value[len - 1]
        ) {
            type = value[2]
            when (type.toInt()) {
                0 -> deviceSN = String(value, 3, len - 4, Charsets.US_ASCII).trim()
                2 -> if (len >= 5) countDown = value[3].toInt() and 0xFF
                3 -> if (len >= 11) {
                    val u = { i: Int -> value[i].toInt() and 0xFF }
                    measureTime = String.format(
                        Locale.US, "%04d-%02d-%02d %02d:%02d",
                        2000 + u(3), u(4), u(5), u(6), u(7)
                    )
                    val mgdl = u(8) or (u(9) shl 8)
                    dataOfmmol = Math.round(mgdl / MGDL_PER_MMOL * 10) / 10f
                } else {
                    type = -1
                }
            }
        }
    }

    companion object {
        const val HEADER: Byte = 0x55
        const val MGDL_PER_MMOL = 18f
    }
}
