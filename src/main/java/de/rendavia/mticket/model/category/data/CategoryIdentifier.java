/*
 * Identifies a category by an id and a type string, both compared without regard to letter case,
 * and serves as the key for the category matches in the tree searches. equals and hashCode are
 * kept in step, so identifiers differing only in case are equal and hash alike.
 */
package de.rendavia.mticket.model.category.data;

import java.util.Locale;

public final class CategoryIdentifier {
    private String id;
    private String type;

    public CategoryIdentifier(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public final String getId() {
        return id;
    }

    public final String getType() {
        return type;
    }

    @Override
    public final String toString() {
        return "CategoryIdentifier{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryIdentifier)) return false;

        CategoryIdentifier that = (CategoryIdentifier) o;

        // Null-safe comparison: two null ids match, a null and a non-null id never do, and "ABC"
        // matches "abc".
        if (id != null ? !id.equalsIgnoreCase(that.id) : that.id != null) return false;
        return type != null ? type.equalsIgnoreCase(that.type) : that.type == null;
    }

    @Override
    public final int hashCode() {
        // Lower-cased because equals ignores case, so equal identifiers hash alike.
        int result = id != null ? id.toLowerCase(Locale.ROOT).hashCode() : 0;
        result = 31 * result + (type != null ? type.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }
}
