/*
 * Defines the serializable pieces a ticketing product is built from. ProductOption's values have
 * no fixed JSON type, so it gets a hand-written serializer. The serializer writes every value as a
 * JSON string except Booleans. It reads values back by the option's type, so they return as String
 * or Boolean.
 */
package net.belteria.ticketing

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/** An amount in cents. */
@Serializable
data class Price(val amount: Long, val currency: String = "EUR")

@Serializable
data class ChildProduct(val efaId: String, val name: String, val description: String = "", val price: Price)

/**
 * Both fields have defaults, so a category given as {} decodes to id 0 and an empty name.
 */
@Serializable
data class ProductCategory(val id: Int = 0, val name: String = "")

/** A ticket a product depends on or comes with, by its EFA id. */
@Serializable
data class TicketDependency(val efaId: String)

/**
 * An option of a product: a "choice" among [values], "text", "date" (ISO yyyy-MM-dd) or "flag"
 * (Boolean); [value] is what was chosen or entered.
 */
@Serializable(with = ProductOptionSerializer::class)
data class ProductOption<T>(val key: String, val type: String, val values: List<T> = emptyList(), var value: T? = null) {
    companion object {
        /** Reads an option; a missing type is "choice" when values are offered, else "text". */
        internal fun read(key: String, type: String?, values: JsonElement?, value: JsonElement?): ProductOption<Any> {
            // Given "values": ["a","b"], the type is "choice"; with no values array it is "text".
            val t = type ?: if (values is JsonArray) "choice" else "text"
            // A flag is read as a Boolean and throws on text other than true or false; every other
            // type keeps the text, so 3 comes back as "3". JSON null, objects and arrays yield
            // null and are left out of values.
            fun read(e: JsonElement?): Any? = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { if (t == "flag") it.boolean else it.content }
            return ProductOption(key, t, (values as? JsonArray).orEmpty().mapNotNull(::read), read(value))
        }
    }
}

object ProductOptionSerializer : KSerializer<ProductOption<*>> {
    /**
     * The descriptor is borrowed from JsonObject, and the JsonObject serializer underneath works
     * only with a Json format.
     */
    override val descriptor = JsonObject.serializer().descriptor

    /**
     * JsonPrimitive of a null String is JsonNull, so an unset value is written as null.
     */
    private fun primitive(v: Any?) = if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v?.toString())

    override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ProductOption<*>) =
        JsonObject.serializer().serialize(encoder, buildJsonObject {
            put("key", JsonPrimitive(value.key))
            put("type", JsonPrimitive(value.type))
            put("values", JsonArray(value.values.map(::primitive)))
            put("value", primitive(value.value))
        })

    override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ProductOption<*> {
        val o = JsonObject.serializer().deserialize(decoder)
        // key is required, and getValue throws when it is absent; type, values and value may be
        // missing.
        return ProductOption.read(o.getValue("key").jsonPrimitive.content, o["type"]?.jsonPrimitive?.content, o["values"], o["value"])
    }
}
