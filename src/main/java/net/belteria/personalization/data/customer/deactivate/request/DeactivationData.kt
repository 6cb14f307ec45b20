/*
 * The request body for deactivation: the password and an optional reason, which is null when
 * absent.
 */
package net.belteria.personalization.data.customer.deactivate.request

import kotlinx.serialization.Serializable

@Serializable
data class DeactivationData(val password: String, val reason: String? = null)
