/*
 * A plain bean that Gson reads and writes through its fields; BaseTicketMeta parses its parameters
 * JSON into one of these. The entered values stay a JsonObject tree, so any product's set of
 * fields passes through without a class of its own, and every property is null until set.
 */
package de.rendavia.mticket.model.product;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.identifier.ProductIdentifier;

/**
 * The values entered into a product's fields, stored as JSON with a ticket or favorite.
 */
public class ProductFieldValues {
    private ProductIdentifier identifier;
    private JsonObject fieldValues;
    private String origin;

    public ProductIdentifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(ProductIdentifier identifier) {
        this.identifier = identifier;
    }

    public JsonObject getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(JsonObject fieldValues) {
        this.fieldValues = fieldValues;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}
