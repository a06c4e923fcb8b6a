/*
 * Helpers for local day boundaries, same-day checks and timestamp conversion between time zones,
 * each building a fresh Calendar or SimpleDateFormat per call.
 */
package egnc.moh.base.utils

import com.blankj.utilcode.util.LogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    fun getEndOfDayTimestamp(): Long {
        // Keeps today's date in the default zone and moves the time to its last millisecond,
        // 23:59:59.999.
        val calendar: Calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 23) // 设置为当天的23时
        calendar.set(Calendar.MINUTE, 59) // 设置为当天的59分
        calendar.set(Calendar.SECOND, 59) // 设置为当天的59秒
        calendar.set(Calendar.MILLISECOND, 999) // 设置为当天的最后一毫秒

        return calendar.timeInMillis
    }

    /**
     * Compares the year, month and day of the timestamp with the current time, both in the default
     * zone.
     */
    fun isSameDay(timestamp: Long): Boolean {
        val calendar1: Calendar = Calendar.getInstance()
        calendar1.setTimeInMillis(timestamp)

        val calendar2: Calendar = Calendar.getInstance()

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
    }


    fun transformZeroTime(time: Long):Long{
        // Formatting and parsing with the same UTC formatter drops the milliseconds, so the result
        // is time rounded down to a whole second, e.g. 1,500 gives 1,000; a parse failure returns
        // 0.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var tempTime = 0L
        //标准时区 UTC
        var timeZone =  TimeZone.getTimeZone("UTC")
        formatter.timeZone = timeZone
        try {
            var tempStr = formatter.format(Date(time))
            formatter.parse(tempStr)?.let {
                tempTime = it.time
                return tempTime
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return tempTime
    }


    /**
     * 获取本地时区
     */
    fun getLocalZone():TimeZone{
        return TimeZone.getDefault();
    }

    /**
     * 转换成本地时间
     */
    fun transformLocalZone(timestamp: Long):Long{
        // Adds the default zone's offset at that instant, e.g. 28,800,000 ms in a UTC+8 zone; the
        // timeToDataStr result is not used, it only logs.
        var newTime = timestamp+getLocalZone().getOffset(timestamp)
        LogUtils.d("转换后的时间戳是====", newTime.toString())
        timeToDataStr(newTime)
        return newTime
    }
    fun getGT8Time(time: Long):Long{
        // Format and parse share the GMT+8 zone, so as in transformZeroTime the result is time
        // truncated to a whole second, or 0 on failure.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var tempTime = 0L
        //东八区 GMT+8
        var timeZone =  TimeZone.getTimeZone("GMT+8")

        formatter.timeZone = timeZone
        try {
            var tempStr = formatter.format(Date(time))
            formatter.parse(tempStr)?.let {
                tempTime = it.time
                return tempTime
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return tempTime
    }


    /**
     * 展示时间格式化
     */
    fun timeToDataStr(timestamp: Long):String{
        val date = Date(timestamp) // 将时间戳转换为 Date 对象

        // Formats in the default zone and locale, and logs the string before returning it.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault()

        val dateStr = sdf.format(date)
        LogUtils.d("转换后的时间是====", dateStr)
        return dateStr
    }

}
