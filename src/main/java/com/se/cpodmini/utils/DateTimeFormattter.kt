/*
 * Converts between server timestamp strings and display strings with SimpleDateFormat, creating a
 * fresh formatter in every call. Input is always parsed as GMT. Display outputs then switch to the
 * device default zone, while the server-format outputs stay in GMT. Methods that parse catch the
 * error and return an empty string, except the difference method, which returns 0. The methods
 * that take a Date pass it straight to format.
 */
package com.se.cpodmini.utils

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DateTimeFormattter {

    /**
     * A shared pattern with a literal T separator, and with no zone or milliseconds in the text.
     */
    private const val format = "yyyy-MM-dd'T'HH:mm:ss"

    @JvmStatic
    fun dateToRequiredFormat(incomeDate: String?): String {
        var date: Date? = null
        // Input uses a space between date and time, so the output is the same GMT clock time with
        // a T separator instead.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        try {
            date = sdf.parse(incomeDate)

        } catch (e: Exception) {
            Log.e("Date format error", e.toString())
        }
        val output = SimpleDateFormat(format)
        output.timeZone = TimeZone.getTimeZone("GMT")
        // If parsing failed, date is still null and the result is empty.
        return if (date != null) output.format(date) else ""
    }

    @JvmStatic
    fun convertDateToDesireFormat(date: Date?): String {
        val output = SimpleDateFormat(format)
        output.timeZone = TimeZone.getTimeZone("GMT")
        return output.format(date)
    }

    @JvmStatic
    fun calculateTimeDifferercs(oldTime: String?, currentTime: String?): Long {
        var diff: Long = 0
        val diffMinutes: Long = 0
        val dateFormat = SimpleDateFormat(format)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        try {

            val start = dateFormat.parse(oldTime)
            val end = dateFormat.parse(currentTime)
            // This is negative when currentTime comes before oldTime.
            diff = end.time - start.time
            Log.i(" minutes ", "" + diffMinutes.toString())
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return diff
    }

    @JvmStatic
    fun convertDateToTime(date: Date?): String {
        val output = SimpleDateFormat("HH:mm:ss")
        output.timeZone = TimeZone.getTimeZone("GMT")
        return output.format(date)
    }

    @JvmStatic
    fun dateToRequiredFormat2(incomeDate: String?): String {
        var date: Date? = null
        val sdf = SimpleDateFormat(format)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        try {
            date = sdf.parse(incomeDate)

        } catch (e: Exception) {
            Log.e("Date format error", e.toString())
        }
        val output = SimpleDateFormat("dd MMM HH:mm")
        // The value is parsed as GMT but shown in the device zone: on a GMT+2 device, an input of
        // 10:00 is shown as 12:00.
        output.timeZone = TimeZone.getDefault()
        return if (date != null) output.format(date) else ""
    }

    fun getQuickGuardDate(date: Date?): String {

        // With no zone set, the formatter uses the device default zone.
        val output = SimpleDateFormat("MMM dd HH:mm")
        return output.format(date)
    }

    @JvmStatic
    fun timestampToRequiredFormat(incomeDate: String?): String {
        var date: Date? = null
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        try {
            date = sdf.parse(incomeDate)

        } catch (e: Exception) {
            Log.e("Date format error", e.toString())
        }
        val output = SimpleDateFormat("dd MMM HH:mm")
        output.timeZone = TimeZone.getDefault()
        return if (date != null) output.format(date) else ""
    }


    fun timestampToRequiredFormat2(incomeDate: String?): String {
        var date: Date? = null
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        try {
            date = sdf.parse(incomeDate)

        } catch (e: Exception) {
            Log.e("Date format error", e.toString())

        }
        // "d MMMM" gives an unpadded day and the full month name, in the default locale.
        val output = SimpleDateFormat("d MMMM")
        output.timeZone = TimeZone.getDefault()
        return if (date != null) output.format(date) else ""
    }

    fun getHistoryDate(date: Date?): String {

        // The trailing space in the pattern also appears in the output.
        val output = SimpleDateFormat("dd MMM yyyy ")
        return output.format(date)
    }

    fun getHistoryDateString(date: Date?): String {

        val output = SimpleDateFormat("yyyy-MM-dd")
        return output.format(date)
    }

    fun getDayNameAndTime(dateString: String?): String {
        var dayName = ""
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        try {
            val date: Date = sdf.parse(dateString)
            // The full weekday name comes first. If parsing fails, dayName stays empty.
            val sdfs = SimpleDateFormat("EEEE HH:mm")
            sdfs.timeZone = TimeZone.getDefault()
            dayName = sdfs.format(date)
        } catch (e: Exception) {
            Log.e("Date format error", e.toString())
        }
        return dayName
    }


}
