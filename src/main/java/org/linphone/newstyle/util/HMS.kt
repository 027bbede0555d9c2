/*
 * Holds a time of day as hour, minute and second, with -1 marking a part that was never set. It
 * parses delimited strings, prints zero-padded parts joined by a separator, and places the time
 * onto a Calendar.
 */
package org.linphone.newstyle.util

import arrow.core.None
import arrow.core.Some
import arrow.core.toOption

import java.util.Calendar
import java.util.TimeZone

data class HMS(var hour: Int = -1, var minute: Int = -1, var second:Int = -1) {

    companion object {
        val EMPTY = HMS()

        fun now(): HMS {
            return of(DateUtil.getCurrentTime(), ":")
        }

        fun ofHM(time: String, symbol:String): HMS {
            // Only the first two parts are used, so "09:45" and "09:45:30" both give 9 and 45,
            // with the second left at -1.
            val (h, m) = parseString(time, symbol)
            return HMS(h, m)
        }

        fun of(time: String, symbol:String): HMS {
            // Needs at least three parts. For example, "08:30:15" split on ":" gives 8, 30 and 15,
            // while a part that isn't a number makes toInt throw.
            val (h, m, s) = parseString(time, symbol)
            return HMS(h, m, s)
        }

        private fun parseString(time: String, symbol: String): Array<Int> {
            return time
                .split(symbol)
                .map { s: String ->
                    when (val option = s.toOption()) {
                        is None -> "-1"
                        is Some -> option.value
                    }.toInt()
                }
                .toTypedArray()
        }


    }

    fun toHMString(symbol: String?): String = StrUtils.join(symbol, format(hour), format(minute))

    fun toString(symbol: String?): String = StrUtils.join(symbol, format(hour), format(minute), format(second))

    fun log(tag:String?): Unit {
        println(tag + ", " + toString(":"))
    }

    fun toCalendar(timeZone: TimeZone): Calendar {
        // The calendar keeps the current date and milliseconds, and unset parts become 0.
        val c = Calendar.getInstance(timeZone)

        c.set(Calendar.HOUR_OF_DAY, if (hour != -1) hour else 0)
        c.set(Calendar.MINUTE, if (minute != -1) minute else 0)
        c.set(Calendar.SECOND, if (second != -1) second else 0)

        return c
    }

    private fun format(num: Int): String = "%02d".format(num)

}
