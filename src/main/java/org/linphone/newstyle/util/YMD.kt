/*
 * Holds a year, month and day, each -1 by default, and prints them joined by a separator with the
 * month and day zero-padded. It also parses such a string back.
 */
package org.linphone.newstyle.util

import arrow.core.getOrElse
import arrow.core.toOption

data class YMD(
        var year: Int = -1,
        var month: Int = -1,
        var day: Int = -1
) {


    fun toString(symbol: String): String {
        return StrUtils.join(
                symbol, year.toString(), month.format(), day.format()
        )
    }

    fun log(tag: String) {
        println("$tag, ${this.toString("-")}")
    }

    private fun Int.format() = String.format("%02d", this)

    companion object {

        val EMPTY = YMD()

        fun now(): YMD {
            val date = DateUtil.getCurrentDate()
            return of(date, "-")
        }


        fun of(date: String, symbol: String): YMD {
            // Each part goes through toInt, so a non-numeric part throws. A string with fewer than
            // three parts makes the destructuring throw.
            val (year, month, day) = date.split(symbol)
                    .map { it.toOption().getOrElse { "-1" }.toInt() }
            return YMD(year, month, day)
        }
    }

}
