/*
 * Wraps the personalization backend's URL decoded from JSON. Any decoding failure makes fromJson
 * return null instead of throwing, so callers only need a null check.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/** The personalization backend, as the Dart side sends it. */
@Serializable
data class PersonalizationBackend(val url: String) {
    companion object {
        /** The backend of [json] ({"url": ...}), or null when it does not read as one. */
        fun fromJson(json: String): PersonalizationBackend? = runCatching { jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), json) }.getOrNull()
    }
}
