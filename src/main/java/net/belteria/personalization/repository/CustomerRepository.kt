/*
 * Sends the customer calls to the backend through call, each with the bearer token and
 * MainRequestParameters it is given, and decodes the JSON answer into the typed result or returns
 * an error.
 */
package net.belteria.personalization.repository

import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.util.backendJson
import net.belteria.personalization.util.call

/** The customer's payment infos, favoured pay method and deactivation. */
class CustomerRepository {

    /**
     * A GET with no body; an answer that does not decode as AllPaymentInfoResult comes back as an
     * error in the pair.
     */
    suspend fun getCustomerPaymentInfos(token: String, parameters: MainRequestParameters): Pair<AllPaymentInfoResult?, BelteriaError?> =
        call("GET", parameters, "/customer/payment-infos", token)

    /**
     * data is encoded with backendJson; a null data goes out as the JSON text null rather than
     * being left off.
     */
    suspend fun postCustomerFavourPaymethod(token: String, data: FavourPaymethodData?, parameters: MainRequestParameters): Pair<FavourPaymethodResult?, BelteriaError?> =
        call("POST", parameters, "/customer/favour-paymethod", token, backendJson.encodeToString(data))

    suspend fun postCustomerDeactivate(token: String, data: DeactivationData?, parameters: MainRequestParameters): Pair<DeactivationResult?, BelteriaError?> =
        call("POST", parameters, "/customer/deactivate", token, backendJson.encodeToString(data))
}
