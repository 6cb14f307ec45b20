/*
 * Reads, adds and deletes the user's booking-on-demand trips at /bod-trips through the shared
 * backend helpers.
 */
package net.belteria.personalization.util

import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.MainRequestParameters

/** The user's booking-on-demand trips. */
class BookingOnDemandTripsManager {

    /**
     * formOf drops a null minDateTime, leaving "/bod-trips?" with an empty query; a value x goes
     * as "?minDateTime=x", URL-encoded.
     */
    suspend fun requestBookingOnDemandTrips(token: String, minDateTime: String?, parameters: MainRequestParameters): Pair<List<BookingOnDemandTrip>?, BelteriaError?> =
        call("GET", parameters, "/bod-trips?" + formOf("minDateTime" to minDateTime), token)

    suspend fun addBookingOnDemandTrip(token: String, trip: BookingOnDemandTrip?, parameters: MainRequestParameters): Pair<BookingOnDemandTrip?, BelteriaError?> =
        call("POST", parameters, "/bod-trips", token, backendJson.encodeToString(trip))

    suspend fun deleteBookingOnDemandTrip(token: String, bookingId: String?, parameters: MainRequestParameters): Pair<Boolean, BelteriaError?> {
        // The answer's text is ignored; only whether send returned an error counts.
        val error = send("DELETE", parameters, "/bod-trips/${encode(bookingId)}", token).second
        return Pair(error == null, error)
    }
}
