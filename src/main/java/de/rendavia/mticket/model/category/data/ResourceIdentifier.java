/*
 * Pairs a resource type with a path; the constructor's url argument is stored as the path. Unlike
 * CategoryIdentifier, equality and hashing compare both fields exactly, so letter case matters.
 */
package de.rendavia.mticket.model.category.data;

public final class ResourceIdentifier {

  private String type;
  private String path;

  public ResourceIdentifier(String type, String url) {
    this.type = type;
    this.path = url;
  }

  public final String getPath() {
    return path;
  }

  @Override
  public final String toString() {
    return "ResourceIdentifier{"
      + "type='" + type + '\''
      + ", path='" + path + '\''
      + '}';
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ResourceIdentifier)) {
      return false;
    }

    ResourceIdentifier that = (ResourceIdentifier) o;

    if (type != null ? !type.equals(that.type) : that.type != null) {
      return false;
    }
    return path != null ? path.equals(that.path) : that.path == null;
  }

  @Override
  public final int hashCode() {
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (path != null ? path.hashCode() : 0);
    return result;
  }

  /**
   * An exact, case-sensitive match, so a type of "image" does not count; a null type throws a
   * NullPointerException here.
   */
  public final boolean isImage() {
    return type.equals("IMAGE");
  }
}
