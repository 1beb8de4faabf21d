/*
 * Holds only an asset's web text, which is also its string form.
 */
package de.raldeza.fchwls.model;

public class AssetName {
  private String webText;

  public String getWebText() {
    return webText;
  }

  @Override
  public String toString() {
    return getWebText();
  }
}
