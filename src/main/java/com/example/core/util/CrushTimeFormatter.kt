/*
 * Formats server timestamps for display, reading each as UTC and converting it to the device's
 * time zone before applying a fixed US-locale pattern.
 */
package com.example.core.util

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Server times ("yyyy-MM-dd HH:mm:ss" in UTC) shown in the device's time zone; an unparseable time gives "". */
object CrushTimeFormatter {

    /**
     * The space becomes "T" so ISO parsing accepts it, so "2024-03-05 15:05:00" reads as
     * "2024-03-05T15:05:00"; null, blank or malformed input throws inside runCatching and yields
     * "".
     */
    private fun format(raw: String?, pattern: String): String = runCatching {
        LocalDateTime.parse(raw!!.trim().replace(' ', 'T')).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern(pattern, Locale.US))
    }.getOrDefault("")

    /** "3:05 PM" */
    fun formatClockTime(raw: String?): String = format(raw, "h:mm a")

    /** "Mar 5, 2024", for date dividers. */
    fun formatDay(raw: String?): String = format(raw, "MMM d, yyyy")
}
