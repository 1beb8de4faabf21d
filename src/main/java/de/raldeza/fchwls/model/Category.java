/*
 * Adds a list of assets to a category name, each asset an untyped map.
 */
package de.raldeza.fchwls.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Category extends CategoryName {
  /**
   * Starts as an empty list, but setAssets can replace it with null.
   */
  private List<Map> assets = new ArrayList<>();

  public List<Map> getAssets() {
    return assets;
  }

  public void setAssets(List<Map> assets) {
    this.assets = assets;
  }

  @Override
  public String toString() {
    return getCategoryName() + ": " + getAssets();
  }
}
