package org.zeroturnaround.javarebel.preferences;

import java.io.File;

public final class PreferencesFactory {

  private PreferencesFactory() {
  }

  /**
   * The preferences kept in the given directory.
   */
  public static FilePreferences getInstance(File dir) {
    return new FilePreferences(new File(dir, FilePreferences.FILE_NAME));
  }
}
