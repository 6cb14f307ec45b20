/*
 * Holds the EfaBackend base URL as it arrives in JSON. fromJson returns null for any text that
 * fails to decode, so a malformed configuration never throws to its caller.
 */
package net.belteria.ticketing.http.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/** The EFA (timetable information) backend: it serves the products sold from trip results. */
@Serializable
data class EfaBackend(val url: String) {
    companion object {
        /** The backend of [json] ({"url": ...}), or null when it does not read as one. */
        fun fromJson(json: String): EfaBackend? = runCatching { jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), json) }.getOrNull()
    }
}
