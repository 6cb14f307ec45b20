/*
 * Wraps epoch milliseconds and converts them to whole seconds and to and from ISO-8601 text in
 * UTC.
 */
package net.belteria.common.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** A point in time, by default now. */
data class DateTime(val epochMillis: Long = System.currentTimeMillis()) {

    /**
     * Integer division truncates toward zero, so 1999 ms gives 1 s and -1999 ms gives -1 s.
     */
    fun getSecondsSince1970(): Long = epochMillis / 1000

    /** ISO-8601 text in UTC, such as 2026-12-15T10:00:00Z. */
    fun toISO8601(): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.UTC))

    companion object {
        /** Reads ISO-8601 text with an offset (2026-12-15T11:00:00+01:00) or without (taken as UTC). */
        fun fromISO8601(text: String): DateTime {
            // Text without an offset fails OffsetDateTime.parse and is retried as local time in
            // UTC. Text that neither form accepts throws DateTimeParseException from the second
            // parse.
            val instant = runCatching { OffsetDateTime.parse(text).toInstant() }
                .getOrElse { java.time.LocalDateTime.parse(text).toInstant(ZoneOffset.UTC) }
            return DateTime(instant.toEpochMilli())
        }
    }
}
