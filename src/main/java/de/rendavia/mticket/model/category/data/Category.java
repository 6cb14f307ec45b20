/*
 * Holds a category's identifier, name, description and resource reference. The constructor stores
 * the four values as given and the getters return them unchanged. There are no setters, so a
 * category is fixed once built.
 */
package de.rendavia.mticket.model.category.data;

public class Category {

  private CategoryIdentifier identifier;
  private String name;
  private String description;
  private ResourceIdentifier resourceIdentifier;

  /**
   * Arguments are not checked, so null values pass straight through to the getters and to
   * toString.
   */
  public Category(CategoryIdentifier categoryIdentifier, String categoryName,
    String categoryDescription, ResourceIdentifier resourceIdentifier) {

    this.identifier = categoryIdentifier;
    this.name = categoryName;
    this.description = categoryDescription;
    this.resourceIdentifier = resourceIdentifier;
  }

  public final CategoryIdentifier getIdentifier() {
    return identifier;
  }

  public final String getName() {
    return name;
  }

  public final String getDescription() {
    return description;
  }

  public final ResourceIdentifier getResourceIdentifier() {
    return resourceIdentifier;
  }

  @Override
  public String toString() {
    return "Category{"
      + ", categoryIdentifier=" + identifier
      + ", categoryName='" + name + '\''
      + ", categoryDescription='" + description + '\''
      + ", resourceIdentifier=" + resourceIdentifier
      + '}';
  }
}
