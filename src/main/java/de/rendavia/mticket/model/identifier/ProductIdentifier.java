/*
 * Keeps a numeric id with an optional prefix and an alternate prefix, and builds the stored text
 * form from them.
 */
package de.rendavia.mticket.model.identifier;

/**
 * A product's numeric id with the prefix it is known under, e.g. "TICKeos:17".
 */
public final class ProductIdentifier {
    private int id;
    private String prefix;
    private String alternatePrefix;

    public ProductIdentifier(int id) {
        this.id = id;
    }

    /**
     * Copies the id and both prefixes, so changing the copy's prefixes leaves the original alone.
     */
    public ProductIdentifier(ProductIdentifier other) {
        this(other.id);
        prefix = other.prefix;
        alternatePrefix = other.alternatePrefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setAlternatePrefix(String alternatePrefix) {
        this.alternatePrefix = alternatePrefix;
    }

    /**
     * The stored form: prefix, colon and id, or the id alone when there is no prefix.
     */
    public String getIdentifier() {
        // Id 17 with prefix P gives P:17, and with no prefix it gives 17. The alternate prefix is
        // not used here.
        return prefix == null ? String.valueOf(id) : prefix + ":" + id;
    }
}
