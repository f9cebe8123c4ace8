/*
 * Parses a timestamp string into epoch milliseconds, trying several ISO-8601 shapes and returning
 * null when none fits.
 */
package com.rentaro.core.plan

import java.time.Instant
import java.time.OffsetDateTime

fun parseTime(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    // A space between date and time becomes 'T' so the ISO parsers accept it.
    val s = raw.trim().replace(' ', 'T')
    // The last attempt appends "Z", reading an offset-less time as UTC.
    return runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse("${s}Z").toInstant().toEpochMilli() }.getOrNull()
}
