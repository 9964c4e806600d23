/*
 * A stored text that is not "true", ignoring case, reads as false, so once a value is stored, the
 * default is never used.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.FilePreferences;

public class BooleanPreference extends Preference<Boolean> {

  public BooleanPreference(FilePreferences preferences, String key, Boolean defaultValue) {
    super(preferences, key, defaultValue, Boolean::valueOf);
  }
}
