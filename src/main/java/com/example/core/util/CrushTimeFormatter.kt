package com.example.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Server times ("yyyy-MM-dd HH:mm:ss" in UTC, or ISO forms) shown in the device's time zone;
 * an unparseable time gives a blank string.
 */
object CrushTimeFormatter {

    fun parse(raw: String?): Instant? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    /** "3:05 PM" */
    fun formatClockTime(raw: String?): String =
        parse(raw)?.let { DateTimeFormatter.ofPattern("h:mm a", Locale.US).format(it.atZone(ZoneId.systemDefault())) } ?: ""

    /** "Today", "Yesterday" or "Mar 5, 2024", for date dividers. */
    fun formatDay(raw: String?): String {
        val day = parse(raw)?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: return ""
        val today = LocalDate.now()
        return when (day) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(day)
        }
    }
}
