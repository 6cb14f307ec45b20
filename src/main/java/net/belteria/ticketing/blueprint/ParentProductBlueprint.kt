/*
 * Maps one parent product definition from JSON with capitalised keys onto Kotlin properties. Dates
 * go through ISO8601DateTimeSerializer, localised texts through DescriptionSerializer, and nested
 * child products become ChildProductBlueprint entries. Category and option sections stay as raw
 * JsonObject values, and name, EFA id and both descriptions override members of ProductBlueprint.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only validFrom lacks a default, so decoding fails when "ProductValidFrom" is absent. Any other
 * absent key takes its default, such as sort -1, totalCredit 1 or no children. An absent "PreSale"
 * gives "", while an explicit null stays null.
 */
@Serializable
data class ParentProductBlueprint(
    @SerialName("Sort") var sort: Int = -1,
    @SerialName("Tariff") var tariff: String = "",
    @SerialName("ProductValidFrom")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,

    @SerialName("ProductValidUntil")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val validUntil: DateTime? = null,

    @SerialName("Selection")
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val selection: DateTime? = null,

    @SerialName("ProductChild")
    var childProducts: List<ChildProductBlueprint> = emptyList(),

    @SerialName("ProductCategory") var productCategoryBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsRequired") var customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional") var customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("ConfigurableOptions") var configurableOptionsBlueprint: JsonObject? = null,
    @SerialName("PreSale") var preSale: String? = "",
    @SerialName("TotalCredit") var totalCredit: Int? = 1,
    @SerialName("EfaId") override var efaId: String? = "",

    @Serializable(with = DescriptionSerializer::class)
    @SerialName("Description")
    override var description: Map<String, String>? = null,

    @SerialName("Name") override var name: String? = "",

    @Serializable(with = DescriptionSerializer::class)
    @SerialName("ShortDescription")
    override var shortDescription: Map<String, String>? = null

    , @SerialName("CreditRestrictions") val creditRestrictions: CreditRestrictions? = null,
    @SerialName("ProductHidden") var productHidden: Boolean = false
) : ProductBlueprint()
