/*
 * Text that Long.valueOf rejects, such as "1.5", throws NumberFormatException, and Preference then
 * returns the default.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.FilePreferences;

public class LongPreference extends Preference<Long> {

  public LongPreference(FilePreferences preferences, String key, Long defaultValue) {
    super(preferences, key, defaultValue, Long::valueOf);
  }
}
