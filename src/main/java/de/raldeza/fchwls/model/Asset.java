/*
 * Holds the metadata of one asset record: its dates, file size, type, brands, regions, status,
 * path and web text. Every field is read-only through getters, and nothing is computed or checked.
 * Its string form is just the web text.
 */
package de.raldeza.fchwls.model;

public class Asset {
  /**
   * The date fields are kept as plain strings and are never parsed, so their format is whatever
   * was stored.
   */
  private String assetCreationDate;
  /**
   * No constructor or setter assigns the fields, so they keep their defaults (0 here, null for the
   * strings) unless they are filled from outside the class.
   */
  private long assetFileSize;
  private String assetModificationDate;
  private String assetType;
  private String brands;
  private String description;
  private String externalApps;
  private String fileCreationDate;
  private String fileFormat;
  private String fileModificationDate;
  private String language;
  private String path;
  private String recordName;
  private String salesRegions;
  private String source;
  private String status;
  private String webText;


  public String getAssetCreationDate() {
    return assetCreationDate;
  }

  public long getAssetFileSize() {
    return assetFileSize;
  }

  public String getAssetModificationDate() {
    return assetModificationDate;
  }

  public String getAssetType() {
    return assetType;
  }

  public String getBrands() {
    return brands;
  }

  public String getDescription() {
    return description;
  }

  public String getExternalApps() {
    return externalApps;
  }

  public String getFileCreationDate() {
    return fileCreationDate;
  }

  public String getFileFormat() {
    return fileFormat;
  }

  public String getFileModificationDate() {
    return fileModificationDate;
  }

  public String getLanguage() {
    return language;
  }

  public String getPath() {
    return path;
  }

  public String getRecordName() {
    return recordName;
  }

  public String getSalesRegions() {
    return salesRegions;
  }

  public String getStatus() {
    return status;
  }

  public String getSource() {
    return source;
  }

  public String getWebText() {
    return webText;
  }

  /**
   * Returns the web text unchanged, so the result is null when no web text was set.
   */
  @Override
  public String toString() {
    return getWebText();
  }
}
