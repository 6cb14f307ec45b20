/*
 * The backend's answer to a deactivation: its status, read through StatusSerializer, and the
 * deactivation time as ISO-8601 text. Both fields must be present in the JSON.
 */
package net.belteria.personalization.data.customer.deactivate.response

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.personalization.enums.Status
import net.belteria.personalization.serializers.StatusSerializer

@Serializable
data class DeactivationResult(
    @Serializable(with = StatusSerializer::class) val status: Status,
    @Serializable(with = ISO8601DateTimeSerializer::class) val deactivatedAt: DateTime
)
