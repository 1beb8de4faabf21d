/*
 * Holds a user profile as strings. Jackson's JsonProperty maps the JSON key "default" to
 * defaultProp. getAllowedRegions turns the comma-separated regions string into a set of trimmed
 * names.
 */
package de.raldeza.fchwls.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

public class User {
  private String brand;
  private String created;
  private String email;
  private String lastlogin;
  private String modified;
  private String name;
  private String regions;
  @JsonProperty("default") private String defaultProp;

  public String getBrand() {
    return brand;
  }

  public String getCreated() {
    return created;
  }

  public String getEmail() {
    return email;
  }

  public String getLastlogin() {
    return lastlogin;
  }

  public String getModified() {
    return modified;
  }

  public String getName() {
    return name;
  }

  public String getRegions() {
    return regions;
  }

  public String getDefaultProp() {
    return defaultProp;
  }

  public Set<String> getAllowedRegions() {
    // Needs regions to be non-null. Splitting on commas and then trimming turns " EU, US,,EU "
    // into {"EU", "US"}, because blank parts are skipped and the set removes repeats.
    String[] allowedRegions = regions.split(",");
    Set<String> allowed = new HashSet<>();
    for(String region : allowedRegions) {
      String trimmed = region.trim();
      if(!trimmed.isEmpty()) allowed.add(trimmed);
    }
    return allowed;
  }

  /**
   * Lists the fields in the order they are declared, but leaves out defaultProp.
   */
  @Override
  public String toString() {
    String result = "[";
    result += brand + ", ";
    result += created + ", ";
    result += email + ", ";
    result += lastlogin + ", ";
    result += modified + ", ";
    result += name + ", ";
    result += regions + "]";
    return result;
  }
}
