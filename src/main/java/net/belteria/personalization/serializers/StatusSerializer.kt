/*
 * Stores each Status as its enum ordinal integer and maps integers back by ordinal, so reordering
 * or inserting Status constants changes what existing numbers decode to.
 */
package net.belteria.personalization.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.personalization.enums.Status

object StatusSerializer : KSerializer<Status> {
    /**
     * The primitive INT kind makes formats encode the value as a bare number.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Status", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Status {
        val intValue = Int.serializer().deserialize(decoder)
        // An out-of-range integer, such as -1, yields Undefined rather than an exception.
        return Status.values().firstOrNull { it.ordinal == intValue } ?: Status.Undefined
    }

    override fun serialize(encoder: Encoder, value: Status) {
        Int.serializer().serialize(encoder, value.ordinal)
    }
}
