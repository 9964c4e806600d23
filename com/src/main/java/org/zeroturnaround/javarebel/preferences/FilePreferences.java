package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Preferences kept in a properties file. Each call reads the file and each change writes it
 * back, so every instance on the same file sees the others' changes, and they survive a restart.
 */
public class FilePreferences {
  static final String FILE_NAME = "preferences.properties";
  private static final Object LOCK = new Object();

  private final File file;

  FilePreferences(File file) {
    this.file = file;
  }

  public String get(String key) {
    synchronized (LOCK) {
      return load().getProperty(key);
    }
  }

  /**
   * A null value removes the key.
   */
  public void put(String key, String value) {
    synchronized (LOCK) {
      Properties properties = load();
      if (value == null) {
        properties.remove(key);
      } else {
        properties.setProperty(key, value);
      }
      try (OutputStream out = new FileOutputStream(file)) {
        properties.store(out, null);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  private Properties load() {
    Properties properties = new Properties();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return properties;
  }
}
