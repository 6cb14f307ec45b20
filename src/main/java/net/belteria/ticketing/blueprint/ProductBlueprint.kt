/*
 * Turns product blueprints read from JSON into Product values for one display language. A text
 * arrives either as one plain string or as an object keyed by language code. DescriptionSerializer
 * folds both into a map, using the empty key for a plain string, and the text extension picks one
 * entry from it. toProduct then maps the children, options and category, and fills absent ids and
 * names with empty strings.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductCategory
import net.belteria.ticketing.ProductOption

/** What parent and child blueprints share: the EFA id and the texts, descriptions by language code. */
abstract class ProductBlueprint {
    /**
     * These are nullable because a blueprint may leave any of them out; toProduct turns a null id
     * or name into an empty string and a missing description into an empty text.
     */
    abstract var efaId: String?
    abstract var description: Map<String, String>?
    abstract var name: String?
    abstract var shortDescription: Map<String, String>?
}

/** A variant of a product (such as adult or child) with its price in cents. */
@Serializable
data class ChildProductBlueprint(
    @SerialName("EfaId") override var efaId: String? = "",
    @Serializable(with = DescriptionSerializer::class)
    @SerialName("Description") override var description: Map<String, String>? = null,
    @SerialName("Name") override var name: String? = "",
    @Serializable(with = DescriptionSerializer::class)
    @SerialName("ShortDescription") override var shortDescription: Map<String, String>? = null,
    @SerialName("Price") val price: Long = 0,
    @SerialName("Currency") val currency: String = "EUR"
) : ProductBlueprint()

/** The product whose ride a credit ticket of this product yields. */
@Serializable
data class CreditRestrictions(@SerialName("CreditProductEfaId") val creditProductEfaId: String = "")

/** A description is a text by language code ({"de": ..., "en": ...}); a plain text stands for every language. */
object DescriptionSerializer : KSerializer<Map<String, String>> {
    private val map = MapSerializer(String.serializer(), String.serializer())
    override val descriptor = map.descriptor
    override fun serialize(encoder: Encoder, value: Map<String, String>) = map.serialize(encoder, value)
    /**
     * It reads the raw JSON element, so it works only under the Json format; any other decoder
     * fails the cast with ClassCastException.
     */
    override fun deserialize(decoder: Decoder): Map<String, String> = read((decoder as JsonDecoder).decodeJsonElement())
    /**
     * Example: "Tag" gives {"": "Tag"}, and {"de": "Tag", "en": "Day"} is kept as it is. A value
     * inside the object that is not a primitive, such as a nested object, makes jsonPrimitive
     * throw.
     */
    internal fun read(e: JsonElement): Map<String, String> =
        if (e is JsonPrimitive) mapOf("" to e.content) else e.jsonObject.mapValues { it.value.jsonPrimitive.content }
}

/** The text in [language], else the language-free one, else the first. */
internal fun Map<String, String>?.text(language: String) = this?.let { it[language] ?: it[""] ?: it.values.firstOrNull() } ?: ""

/**
 * Each key names an option, and its spec must be a JSON object. Type, Values and Default go to
 * ProductOption.read as found, and absent ones go as null. A null object yields no options.
 */
private fun JsonObject?.options(): List<ProductOption<*>> = orEmpty().map { (key, spec) ->
    spec.jsonObject.let { ProductOption.read(key, it["Type"]?.jsonPrimitive?.content, it["Values"], it["Default"]) }
}

/** The product this blueprint describes, its texts in [language], coming from [source]. */
internal fun ParentProductBlueprint.toProduct(language: String, source: Int): Product {
    // Each child keeps its price in cents with its own currency; a child without a description
    // gets an empty text.
    val children = childProducts.map {
        ChildProduct(it.efaId ?: "", it.name ?: "", it.description.text(language), Price(it.price, it.currency))
    }
    // fromPrice is the cheapest child by amount alone, so children priced 250 and 180 give 180;
    // with no children it is null. An absent totalCredit counts as 1.
    return Product(
        tariff = tariff, efaId = efaId ?: "", name = name ?: "",
        description = description.text(language), shortDescription = shortDescription.text(language),
        isHidden = productHidden, fromPrice = children.minByOrNull { it.price.amount }?.price,
        configurableOptions = configurableOptionsBlueprint.options(),
        customRequiredOptions = customOptionsRequiredBlueprint.options(),
        customOptionalOptions = customOptionsOptionalBlueprint.options(),
        childProducts = children, totalCredit = totalCredit ?: 1, sort = sort,
        productCategory = productCategoryBlueprint?.let {
            // A missing category Id becomes 0, while an Id that is not an integer throws; the Name
            // may be plain or per language, like any description.
            ProductCategory(it["Id"]?.jsonPrimitive?.int ?: 0, it["Name"]?.let(DescriptionSerializer::read).text(language))
        },
        creditRestrictions = creditRestrictions, source = source
    )
}
