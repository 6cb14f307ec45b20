/*
 * Fetches the user's ticket entitlements with a GET whose query carries the filters.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.TicketEntitlement

/** The user's ticket entitlements, optionally filtered by usage and id, with or without document. */
class EntitlementManager {

    /**
     * Null filters are left out: true, null and "a b" give "/entitlements?document=true&id=a+b".
     */
    suspend fun requestTicketEntitlements(token: String, enableDocument: Boolean, usage: Int?, id: String?, parameters: MainRequestParameters): Pair<List<TicketEntitlement>?, BelteriaError?> =
        call("GET", parameters, "/entitlements?" + formOf("document" to enableDocument, "usage" to usage, "id" to id), token)
}
