/*
 * Turns lastUtcTime into epoch milliseconds, and gives null when it is absent or fails to parse.
 */
@file:JvmName("HealthDataResponseKt")

package egnc.moh.obdetia.health.model

import java.text.SimpleDateFormat

fun HealthDataResponse.getStartTime(): Long?{ //服务器返回的utc字符串转成long
    return lastUtcTime?.let {
        try{
            // Z expects a numeric offset such as +0800 at the end.
            val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            val date = utcDateFormat.parse(lastUtcTime)
            date?.time
        }catch (e:Exception){
            null
        }

    }
}
