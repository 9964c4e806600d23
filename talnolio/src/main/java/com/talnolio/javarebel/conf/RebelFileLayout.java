package com.talnolio.javarebel.conf;

import java.io.File;

/**
 * Where the library keeps its files.
 */
public final class RebelFileLayout {

  private RebelFileLayout() {
  }

  /**
   * The directory for preferences and metadata: PROPERTY_REBEL_METADATA_PATH when set, else the
   * base directory. It is created when missing.
   */
  public static File getPreferredMetaDataDir() {
    String path = RebelConf.getProperty(RebelProperties.PROPERTY_REBEL_METADATA_PATH);
    File dir = path != null ? new File(path) : RebelConf.getPropertyResolver().getBaseDir();
    dir.mkdirs();
    return dir;
  }
}
