/*
 * Writes each PaymentMethod as its enum ordinal, a plain integer, and reads integers back by
 * matching ordinals, so the stored numbers follow the enum's declaration order.
 */
package net.belteria.personalization.serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.personalization.enums.PaymentMethod

object PaymentMethodSerializer : KSerializer<PaymentMethod> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): PaymentMethod {
        val intValue = Int.serializer().deserialize(decoder)
        // Any integer with no matching ordinal, such as a negative one or one past the last
        // constant, decodes to Unspecified instead of failing.
        return PaymentMethod.values().firstOrNull { it.ordinal == intValue } ?: PaymentMethod.Unspecified
    }

    override fun serialize(encoder: Encoder, value: PaymentMethod) {
        Int.serializer().serialize(encoder, value.ordinal)
    }
}
