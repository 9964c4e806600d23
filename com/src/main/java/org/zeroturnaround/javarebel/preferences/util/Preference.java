/*
 * Each get and set goes to the file through FilePreferences, so no value is cached here.
 */
package org.zeroturnaround.javarebel.preferences.util;

import java.util.function.Function;

import org.zeroturnaround.javarebel.preferences.FilePreferences;

/**
 * One stored preference. A value that is absent or does not parse gives the default.
 */
public class Preference<T> {
  private final FilePreferences preferences;
  private final String key;
  private final T defaultValue;
  private final Function<String, T> parser;

  protected Preference(FilePreferences preferences, String key, T defaultValue, Function<String, T> parser) {
    this.preferences = preferences;
    this.key = key;
    this.defaultValue = defaultValue;
    this.parser = parser;
  }

  public T getValue() {
    String value = preferences.get(key);
    // Catching RuntimeException covers any parser failure, such as NumberFormatException.
    try {
      return value != null ? parser.apply(value) : defaultValue;
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public void setValue(T value) {
    // A null value is stored as the text "null" rather than removing the key. A Long preference
    // then reads its default, and a Boolean one reads false.
    preferences.put(key, String.valueOf(value));
  }
}
