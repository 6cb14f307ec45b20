/*
 * Carries the shop backend's base URL as decoded from JSON. fromJson swallows every decoding error
 * and answers null, so a caller sees either a backend or nothing.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/** The ticket shop backend: direct products, and every call for the logged-in user. */
@Serializable
data class ShopBackend(val url: String) {
    companion object {
        /** The backend of [json] ({"url": ...}), or null when it does not read as one. */
        fun fromJson(json: String): ShopBackend? = runCatching { jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), json) }.getOrNull()
    }
}
