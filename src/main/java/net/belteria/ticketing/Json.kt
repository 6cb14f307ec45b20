/*
 * Shared JSON settings of the ticketing code and the exception its operations throw.
 */
package net.belteria.ticketing

import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError

/** The parser of the ticketing library: it writes default values too, so what it writes reads back. */
val jsonTicketingParserEncodingDefaults = Json {
    encodeDefaults = true
    // Unknown keys in backend answers are skipped rather than failing the decode.
    ignoreUnknownKeys = true
}

/** A failed ticketing operation: an HTTP status from a backend, 0 when none was reached, or 422 for refused data. */
class TicketingException(override val code: Int, override val message: String) : Exception(message), BelteriaError
