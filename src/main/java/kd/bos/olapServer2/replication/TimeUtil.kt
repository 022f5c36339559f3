/*
 * Converts yyyyMMddHHmmss strings to epoch milliseconds and back to readable dates, in the default
 * time zone.
 */
package kd.bos.olapServer2.replication

import java.text.SimpleDateFormat
import java.util.Date

object TimeUtil {
    private const val pattern = "yyyyMMddHHmmss"

    fun toTimeStamp(s: String): Long = SimpleDateFormat(pattern).parse(s).time

    fun toDateString(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(time))
}
