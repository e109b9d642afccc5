/*
 * Extension helpers for rounding integers and title-casing words.
 */
package com.se.cpodmini.utils

fun Int.roundToNextNumber(multipleOf: Int): Int {
    val lower: Int = (this / multipleOf) * multipleOf
    val upper = lower + multipleOf

    // Ties go to the lower multiple: 15 with multipleOf 10 gives lower 10 and upper 20, and since
    // 5 > 5 is false, the result is 10.
    if (this - lower > upper - this) return upper
    return lower
}

fun String.capitalizeWords(): String {
    return split(" ").joinToString(" ") { word ->
        word.toLowerCase().capitalize()
    }
}
