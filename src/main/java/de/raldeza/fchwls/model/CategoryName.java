package de.raldeza.fchwls.model;

/**
 * The name of a category, filled by Jackson from the payload's "categoryName".
 */
public class CategoryName {
  private String categoryName;

  public String getCategoryName() {
    return categoryName;
  }
}
