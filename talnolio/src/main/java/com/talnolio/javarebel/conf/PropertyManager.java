/*
 * Wraps a property resolver with typed getters. The numeric and boolean getters trim the raw value
 * first, while getProperty and getString return it untrimmed.
 */
package com.talnolio.javarebel.conf;

/**
 * Typed access to the settings that a {@link RebelPropertyResolver} resolves. A value that is
 * absent or does not parse gives the default.
 */
public class PropertyManager {
  private final RebelPropertyResolver propertyResolver;

  public PropertyManager(RebelPropertyResolver propertyResolver) {
    this.propertyResolver = propertyResolver;
  }

  public String getProperty(String key) {
    return propertyResolver.getProperty(key);
  }

  public boolean getBoolean(String key) {
    return getBooleanOrDefault(key, false);
  }

  public boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = trimmed(key);
    // Case is ignored: " TRUE " gives true; any other text, such as "yes", gives the default.
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    return "false".equalsIgnoreCase(value) ? false : defaultValue;
  }

  public String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return value != null ? value : defaultValue;
  }

  public int getInteger(String key, int defaultValue) {
    try {
      // A missing value lands in the catch too, since parseInt(null) throws NumberFormatException;
      // " 42 " gives 42, "4.2" the default.
      return Integer.parseInt(trimmed(key));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public long getLong(String key, long defaultValue) {
    try {
      // Likewise for null, non-numeric text and values beyond the long range.
      return Long.parseLong(trimmed(key));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public RebelPropertyResolver getPropertyResolver() {
    return propertyResolver;
  }

  private String trimmed(String key) {
    String value = getProperty(key);
    return value != null ? value.trim() : null;
  }
}
