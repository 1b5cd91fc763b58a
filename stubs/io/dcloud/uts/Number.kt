// Stand-in for the app runtime's io.dcloud.uts Number and String helpers: JavaScript-like
// arithmetic, comparison and string functions over Kotlin's Number and String.
package io.dcloud.uts

import kotlin.text.lastIndexOf as kotlinLastIndexOf
import kotlin.text.substring as kotlinSubstring
import kotlin.text.toString as kotlinToString

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.plus(other: Number): Number =
    if (isWhole() && other.isWhole()) toLong() + other.toLong() else toDouble() + other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

fun Number.toString(radix: Number = 10): String =
    if (isWhole()) toLong().kotlinToString(radix.toInt()) else toDouble().toString()

fun String.lastIndexOf(searchString: String): Number = kotlinLastIndexOf(searchString)

/** As in JavaScript: both ends are clamped to the string, and swapped when start is past end. */
fun String.substring(start: Number, end: Number = length): String {
    val from = start.toInt().coerceIn(0, length)
    val to = end.toInt().coerceIn(0, length)
    return kotlinSubstring(minOf(from, to), maxOf(from, to))
}
