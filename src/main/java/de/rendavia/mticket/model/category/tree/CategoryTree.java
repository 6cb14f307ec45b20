/*
 * Static helpers that walk a tree made of TreeNode lists, in which CategoryNode entries hold child
 * lists and ItemNode entries refer to products by ProductIdentifier2. Most methods recurse
 * depth-first into each category's children and skip any other node kind. Category matches rely on
 * CategoryIdentifier equality, which ignores case. attachItems changes item nodes in place, while
 * filterValidAt returns new category nodes and leaves the given lists unmodified.
 */
package de.rendavia.mticket.model.category.tree;

import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.product.ProductIdentifier2;
import de.rendavia.mticket.model.category.data.Category;
import de.rendavia.mticket.model.category.data.CategoryIdentifier;

import java.util.ArrayList;
import java.util.List;

public final class CategoryTree {

  /**
   * Every product whose identifier equals an item's identifier is passed to attachProductEntry, so
   * the work is items times products. The method returns the same list it was given.
   */
  public static List<TreeNode> attachItems(List<TreeNode> children, List<ProductEntry> products) {
    for (TreeNode node : children) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        attachItems(categoryNode.getChildren(), products);
      }
      else if (node instanceof ItemNode) {
        ItemNode itemNode = (ItemNode) node;
        ProductIdentifier2 productIdentifier = itemNode.getProductIdentifier();
        for (ProductEntry product : products) {
          if (productIdentifier.equals(product.getProductIdentifier())) {
            itemNode.attachProductEntry(product);
          }
        }
      }
    }

    return children;
  }

  /**
   * Searches the whole subtree rather than one level and returns true on the first matching
   * category at any depth.
   */
  private static boolean containsCategory(List<TreeNode> categories, CategoryIdentifier category) {
    for (TreeNode node : categories) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        if (categoryNode.getCategory().getIdentifier().equals(category)) {
          return true;
        }
        if (containsCategory(categoryNode.getChildren(), category)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Matches items at any depth, trying category subtrees in order until one of them reports a hit.
   */
  public static boolean containsItem(List<TreeNode> categories, ProductIdentifier2 item) {
    for (TreeNode node : categories) {
      if (node instanceof ItemNode) {
        ItemNode itemNode = (ItemNode) node;
        if (itemNode.getProductIdentifier().equals(item)) {
          return true;
        }
      }
      else if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        if (containsItem(categoryNode.getChildren(), item)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Given a top level of [A, C] where A contains B: asking for C returns C, asking for B returns
   * null, and an id found nowhere also returns null.
   */
  public static Category findCategory(List<TreeNode> categories, CategoryIdentifier category) {
    for (TreeNode node : categories) {
      if (!(node instanceof CategoryNode)) {
        continue;
      }
      CategoryNode categoryNode = (CategoryNode) node;
      if (categoryNode.getCategory().getIdentifier().equals(category)) {
        return categoryNode.getCategory();
      }
      // only categories on this level are returned; stop once the category is found deeper
      if (containsCategory(categoryNode.getChildren(), category)) {
        break;
      }
    }
    return null;
  }

  /**
   * Works in pre-order, so each category comes before its descendants: [A(B), C] flattens to A, B,
   * C. Items are skipped.
   */
  public static List<Category> flattenCategories(List<TreeNode> tree) {
    List<Category> categories = new ArrayList<>();

    for (TreeNode node : tree) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        categories.add(categoryNode.getCategory());
        categories.addAll(flattenCategories(categoryNode.getChildren()));
      }
    }

    return categories;
  }

  /**
   * Identifiers are gathered in depth-first order, and duplicates are kept.
   */
  public static List<ProductIdentifier2> collectItems(List<TreeNode> children) {
    List<ProductIdentifier2> collect = new ArrayList<>();

    for (TreeNode node : children) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        collect.addAll(collectItems(categoryNode.getChildren()));
      }
      else if (node instanceof ItemNode) {
        ItemNode itemNode = (ItemNode) node;
        collect.add(itemNode.getProductIdentifier());
      }
    }

    return collect;
  }

  /**
   * Returns the children of the first category that matches in depth-first order. If a deeper
   * match has no children, the result is empty and the search moves on to later siblings, so an
   * empty result cannot tell a missing category from an empty one.
   */
  public static List<TreeNode> getItemsOfCategory(List<TreeNode> categories,
    CategoryIdentifier identifier) {
    if (categories == null) {
      return new ArrayList<>();
    }
    for (TreeNode node : categories) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        if (categoryNode.getCategory().getIdentifier().equals(identifier)) {
          return categoryNode.getChildren();
        }
        List<TreeNode> items = getItemsOfCategory(categoryNode.getChildren(), identifier);
        if (!items.isEmpty()) {
          return items;
        }
      }
    }
    return new ArrayList<>();
  }

  /**
   * Starts with no enclosing category, so items placed directly in the top-level list contribute
   * nothing.
   */
  public static List<Category> findCategoriesOfItem(List<TreeNode> categories,
    ProductIdentifier2 identifier) {
    return collectCategoriesOfItem(categories, null, identifier);
  }

  private static List<Category> collectCategoriesOfItem(final List<TreeNode> categories,
    final CategoryNode selectedCategory,
    final ProductIdentifier2 identifier) {
    List<Category> collect = new ArrayList<>();
    if (categories == null || categories.isEmpty()) {
      return collect;
    }
    for (TreeNode node : categories) {
      if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        // Each category becomes the enclosing category for its own children, so only an item's
        // direct parent is recorded, never its grandparents.
        collect.addAll(
            collectCategoriesOfItem(categoryNode.getChildren(), categoryNode, identifier));
      }
      else if (node instanceof ItemNode) {
        ItemNode itemNode = (ItemNode) node;
        // An item listed under two categories yields both of them; an item listed twice under one
        // category yields that category twice.
        if (itemNode.getProductIdentifier().equals(identifier) && selectedCategory != null) {
          collect.add(selectedCategory.getCategory());
        }
      }
    }
    return collect;
  }

  /**
   * Category nodes are kept even when all their items are filtered out, so empty categories can
   * remain. Kept items are the original node objects.
   */
  public static List<TreeNode> filterValidAt(List<TreeNode> children, long now) {
    List<TreeNode> filtered = new ArrayList<>();

    for (TreeNode node : children) {
      if (node instanceof ItemNode) {
        ItemNode itemNode = (ItemNode) node;
        // items without validity are dropped
        if (itemNode.getValidity() != null && itemNode.getValidity().isValidAt(now)) {
          filtered.add(node);
        }
      }
      else if (node instanceof CategoryNode) {
        CategoryNode categoryNode = (CategoryNode) node;
        // A copy is made so the input tree keeps its unfiltered children.
        CategoryNode copy = new CategoryNode(categoryNode.getCategory());
        copy.setChildren(filterValidAt(categoryNode.getChildren(), now));
        filtered.add(copy);
      }
    }

    return filtered;
  }
}
