package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a setting: a JVM system property wins, else the value in the configuration file. The
 * file is the one named by {@link RebelProperties#PROPERTY_REBEL_PROPERTIES}, else
 * {@link RebelProperties#REBEL_PROPERTIES_FILENAME} in the base directory. The file is read once,
 * when the resolver is created.
 */
public class RebelPropertyResolver implements RebelProperties {
  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");
  private static final String DEFAULT_BASE_DIR_NAME = ".rebel";

  private final File baseDir;
  private final Properties fileProperties = new Properties();

  public RebelPropertyResolver() {
    baseDir = findBaseDir();
    String propertiesPath = System.getProperty(PROPERTY_REBEL_PROPERTIES);
    File file = propertiesPath != null ? new File(propertiesPath) : new File(baseDir, REBEL_PROPERTIES_FILENAME);
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        fileProperties.load(in);
      } catch (IOException e) {
        log.warn("Could not read configuration file " + file, e);
      }
    }
  }

  /**
   * The base directory: PROPERTY_REBEL_BASE, else the environment variable
   * ENV_VARIABLE_REBEL_BASE, else a directory under the user's home.
   */
  private static File findBaseDir() {
    String base = System.getProperty(PROPERTY_REBEL_BASE);
    if (base == null) {
      base = System.getenv(ENV_VARIABLE_REBEL_BASE);
    }
    return base != null ? new File(base) : new File(System.getProperty("user.home"), DEFAULT_BASE_DIR_NAME);
  }

  public String getProperty(String key) {
    String value = System.getProperty(key);
    return value != null ? value : fileProperties.getProperty(key);
  }

  public File getBaseDir() {
    return baseDir;
  }
}
