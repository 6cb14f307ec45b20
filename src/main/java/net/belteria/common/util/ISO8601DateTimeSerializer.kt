/*
 * Lets kotlinx.serialization read and write DateTime fields as a string, using DateTime's own
 * ISO-8601 formatting and parsing in both directions.
 */
package net.belteria.common.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Encodes a DateTime as its ISO-8601 text. */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    /**
     * A STRING primitive descriptor, so formats encode the value as plain text rather than as an
     * object with fields.
     */
    override val descriptor = PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) = encoder.encodeString(value.toISO8601())

    /**
     * Text without an offset is read as UTC, and unparsable text throws.
     */
    override fun deserialize(decoder: Decoder): DateTime = DateTime.fromISO8601(decoder.decodeString())
}
