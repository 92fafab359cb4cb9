/*
 * Formats, parses and shifts dates, creating a new SimpleDateFormat on each call so no formatter
 * instance is shared. Millisecond values go out through formatMillis and come back as Calendar
 * objects, and date strings are moved by days or months through a lenient Calendar. getDateInfo
 * builds calendar label text with getWeekDayName. The string helpers fall back to empty text, the
 * input or 0 instead of throwing, while the Calendar parsing methods let ParseException through.
 */
package app.util

import app.util.StringUtil as StringUtils

import android.annotation.SuppressLint

import com.bradavia.dianjia.bean.DateInfo

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@SuppressLint("SimpleDateFormat")
object DateUtils {
    val instance get() = this
    /**
     * Renames the getter on the JVM so it does not clash with the explicit getDatePattern()
     * function, which would otherwise have the same JVM name.
     */
    @get:JvmName("datePatternValue")
    val datePattern = "yyyy-MM-dd"
    fun getDatePattern() = datePattern
    val dateTimePattern = "yyyy-MM-dd HH:mm:ss"
    val minutePattern = "yyyy-MM-dd HH:mm"
    val millisPattern = "yyyy-MM-dd HH:mm:ss.SSS"
    val timePattern = "HH:mm:ss"

    /**
     * 返回短时间 ：小时：分钟
     */
    val shortTimePattern = "HH:mm"

    /**
     * 功能描述: 指定long转Calendar <br></br>
     */
    fun toCalendar(millis: Long, pattern: String): Calendar {
        // Formatting and then reparsing cuts the instant to the pattern's precision: with
        // yyyy-MM-dd, any time of day becomes midnight of that day.
        val strDate = formatMillis(millis, pattern)
        val format = SimpleDateFormat(pattern)
        val date = format.parse(strDate)
        val ca = Calendar.getInstance()
        ca.time = date
        return ca
    }
    /**
     * 功能描述: 字符串转Calendar <br></br>
     */
    fun parseCalendar(strDate: String, pattern: String): Calendar {
        // A string that does not match the pattern makes parse throw ParseException, which is not
        // caught here.
        val format = SimpleDateFormat(pattern)
        val date = format.parse(strDate)
        val ca = Calendar.getInstance()
        ca.time = date
        return ca
    }
    /**
     * 功能描述: 指定毫秒转时间 <br></br>
     */
    fun formatMillis(millis: Long, pattern: String): String {
        val date = Date(millis)
        val format = SimpleDateFormat(pattern)
        return format.format(date)
    }
    /**
     * 功能描述: 指定date转时间 <br></br>
     */
    fun formatDate(date: Date, pattern: String): String {
        val format = SimpleDateFormat(pattern)
        return format.format(date)
    }

    /**
     * 获取日历显示日期
     */
    fun getDateInfo(dormTime: Long): DateInfo {
        val dateInfo = DateInfo()

        val dorm = Calendar.getInstance()
        dorm.timeInMillis = dormTime

        val today = Calendar.getInstance()
        today.timeInMillis = System.currentTimeMillis()

        val date = Date(dormTime)
        // Relative words are used only when both dates fall in the same year and month, so the
        // 31st of one month and the 1st of the next get a weekday name.
        if (dorm[Calendar.YEAR] == today[Calendar.YEAR] && dorm[Calendar.MONTH] == today[Calendar.MONTH]) {
            when (dorm[Calendar.DAY_OF_MONTH] - today[Calendar.DAY_OF_MONTH]) {
                -1 -> dateInfo.setWeek("昨天")
                0 -> dateInfo.setWeek("今天")
                1 -> dateInfo.setWeek("明天")
                else -> dateInfo.setWeek(getWeekDayName(dorm[Calendar.DAY_OF_WEEK]))
            }
        } else {
            dateInfo.setWeek(getWeekDayName(dorm[Calendar.DAY_OF_WEEK]))
        }

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        dateInfo.setDateTime(simpleDateFormat.format(date))
        val sdf2 = SimpleDateFormat("MM月dd日", Locale.getDefault())
        dateInfo.setShowDate(sdf2.format(date))
        return dateInfo
    }

    /**
     * Splits the milliseconds by integer division: 90061000 gives 1 day, then 1 hour, 1 minute and
     * 1 second once the larger units are taken off. Type 1 returns the negated day count and type
     * 2 the total hours.
     */
    fun formatDuration(duration2: Long, type: Int = 0): String {
        try {
            val day = duration2 / (24 * 60 * 60 * 1000)
            if (type == 1) {
                return (-day).toString()
            }
            if (type == 2) {
                val allHours = duration2 / (60 * 60 * 1000)
                return allHours.toString()
            }
            val hour = duration2 / (60 * 60 * 1000) - day * 24
            val min = duration2 / (60 * 1000) - day * 24 * 60 - hour * 60
            val s = duration2 / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60
            return day.toString() + "天" + hour + "小时" + min + "分" + s + "秒"
        } catch (e: ParseException) {
        }
        return ""
    }

    fun addDays(specifiedDay: String, day: Int): String {
        val c = Calendar.getInstance()
        var date: Date? = null
        try {
            // A four-digit year is read literally even with yy, so "2024-01-31" parses;
            // unparseable text gives an empty result.
            date = SimpleDateFormat("yy-MM-dd").parse(specifiedDay)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        if (date == null) return ""
        c.setTime(date)
        val day1 = c[Calendar.DATE]
        // The Calendar is lenient, so an overflowing day rolls over: 2024-01-31 plus 1 day gives
        // 2024-02-01, and negative counts go backwards.
        c[Calendar.DATE] = day1 + day
        return SimpleDateFormat("yyyy-MM-dd").format(c.getTime())
    }
    fun addMonths(specifiedDay: String, month: Int): String {
        val c = Calendar.getInstance()
        var date: Date? = null
        try {
            date = SimpleDateFormat("yy-MM-dd").parse(specifiedDay)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        if (date == null) return ""
        c.setTime(date)
        val oldmonth = c[Calendar.MONTH]
        // Setting MONTH does not clamp the day: 2024-01-31 plus 1 month is February 31, which
        // rolls over to 2024-03-02.
        c[Calendar.MONTH] = oldmonth + month
        return SimpleDateFormat("yyyy-MM-dd").format(c.getTime())
    }

    /**
     *提取2006-10-19 10:08:12中的2006-10-19
     */
    fun extractDatePart(date: String): String {
        try {
            if (!StringUtils.isBlank(date) && date.contains(" ")) {
                // Only the text before the first space is returned; text without a space gives an
                // empty string.
                val s = date.split(" ").toTypedArray()
                return s[0]
            }
        } catch (e: Exception) {
        }
        return ""
    }
    fun extractBeforeDot(date: String): String {
        var value = date
        try {
            if (!StringUtils.isBlank(date) && date.contains(".")) {
                // A string delimiter splits literally, not as a regex, so "2006-10-19 10:08:12.0"
                // gives "2006-10-19 10:08:12".
                val s = date.split(".").toTypedArray()
                value = s[0]
            }
        } catch (e: Exception) {
        }
        return value
    }
    /**
     *提取2006-10-19 10:08:12中的10:08:12
    */
    fun extractTimePart(date: String): String {
        try {
            if (!StringUtils.isBlank(date) && date.contains(" ")) {
                val s = date.split(" ").toTypedArray()
                val s1 = s[1]
                // A second token shorter than eight characters, or an empty one from two adjacent
                // spaces, makes substring throw, and the catch returns an empty string.
                return s1.substring(0, 8)
            }
        } catch (e: Exception) {
        }
        return ""
    }


    fun parseMillis(date: String, pattern: String): Long {
        // Blank and unparseable text both return 0, the same value as the epoch instant.
        if (StringUtils.isBlank(date)) return 0
        val format = SimpleDateFormat(pattern)
        try {
            val d = format.parse(date)
            return d.time
        } catch (e: ParseException) {
        }
        return 0
    }

    /**
     * @return 返回系统当前日期
     */
    fun getCurrentDate() = currentDate

    @get:JvmName("currentDateValue")
    val currentDate: String
        get() {
            val date = Date()
            // Recomputed from the clock on every read.
            return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
        }

    /**
     * 获取传过来的额时间是星期几
     */
    fun getWeekDayName(index: Int): String {
        val week = ""
        // Expects Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday; any other
        // index gives the empty string.
        when (index) {
            1 ->                 //星期天
                return "周日"
            2 ->                 //星期一
                return "周一"
            3 ->                 //星期二
                return "周二"
            4 ->                 //星期三
                return "周三"
            5 ->                 //星期四
                return "周四"
            6 ->                 //星期五
                return "周五"
            7 ->                 //星期六
                return "周六"
        }
        return week
    }
}
