/*
 * Sends the payment calls to the backend through call, each decoding its answer into the named
 * type. The update and confirm calls post small JSON objects built from maps.
 */
package net.belteria.personalization.util

import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.http.requests.payment.PairingKey

/** Payment providers, the active payment data, its update and the pairings that follow. */
class PaymentManager {

    /**
     * A GET whose answer has to be a JSON array of providers.
     */
    suspend fun requestUserPaymentProvider(token: String, parameters: MainRequestParameters): Pair<List<UserPaymentProvider>?, BelteriaError?> =
        call("GET", parameters, "/payment/providers", token)

    suspend fun requestActivePaymentData(token: String, parameters: MainRequestParameters): Pair<PaymentData?, BelteriaError?> =
        call("GET", parameters, "/payment/active", token)

    /**
     * The map encodes to {"providerName": ...}; a null providerName goes as JSON null, not left
     * out.
     */
    suspend fun requestUserPaymentUpdate(providerName: String?, token: String, parameters: MainRequestParameters): Pair<PaymentUpdateResponse?, BelteriaError?> =
        call("POST", parameters, "/payment/update", token, backendJson.encodeToString(mapOf("providerName" to providerName)))

    /**
     * Takes userId before providerName, unlike PersonalizationManager's method of the same name.
     */
    suspend fun requestUserPaymentUpdateConfirm(userId: String?, providerName: String?, token: String, parameters: MainRequestParameters): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> =
        call("POST", parameters, "/payment/update/confirm", token, backendJson.encodeToString(mapOf("userId" to userId, "providerName" to providerName)))

    /**
     * pairingId is URL-encoded into the path; a null one becomes an empty segment, giving
     * "/payment/agreements/".
     */
    suspend fun requestPaymentAgreement(pairingId: String?, token: String, parameters: MainRequestParameters): Pair<PaymentAgreement?, BelteriaError?> =
        call("GET", parameters, "/payment/agreements/${encode(pairingId)}", token)

    /**
     * The answer must be a JSON array of objects that each carry pairingId, providerName and key,
     * all three required by PairingKey.
     */
    suspend fun requestPairingKeys(token: String, parameters: MainRequestParameters): Pair<List<PairingKey>?, BelteriaError?> =
        call("GET", parameters, "/payment/pairing-keys", token)
}
