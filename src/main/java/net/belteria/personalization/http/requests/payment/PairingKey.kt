/*
 * A payment pairing's id, provider name and key, as read from backend JSON.
 */
package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.Serializable

@Serializable
data class PairingKey(val pairingId: String, val providerName: String, val key: String)
