/*
 * Static configuration facade: one PropertyManager built over a RebelPropertyResolver is created
 * at class load, and every read goes through it. The feature flag, user and turnaround time are
 * read once during class initialization and then returned as fixed values, so later changes to
 * those keys are not seen. Other lookups delegate to the manager on each call. The version string
 * is resolved lazily from the package manifest and kept after the first call.
 */
package com.talnolio.javarebel.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see RebelProperties
 */
public class RebelConf implements RebelProperties {
  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");
  /**
   * Must be declared before the fields below, because static initializers run in text order and
   * those fields call it during class initialization.
   */
  private static final PropertyManager propertyManager = new PropertyManager(new RebelPropertyResolver());
  private static final boolean featureFlagEnabled = propertyManager.getBoolean("rebel.ide.featureflag");

  private static String rebelVersion;
  /**
   * Falls back to the JVM's user.name system property when rebel.user is not set.
   */
  private static final String rebelUser = propertyManager.getString("rebel.user", System.getProperty("user.name"));
  /**
   * Read once at class load; when the stats-time key is absent this is DEFAULT_TURNAROUND_TIME,
   * 146.
   */
  private static final int turnaroundTime = propertyManager.getInteger(PROPERTY_REBEL_STATS_TIME, DEFAULT_TURNAROUND_TIME);

  public static boolean isFeatureFlagEnabled() {
    return featureFlagEnabled;
  }

  /**
   * Get turnaround time for time saved statistics.
   * Default is 146.
   * @return turnaround time
   */
  public static int turnaroundTime() {
    return turnaroundTime;
  }

  public static boolean useTestStorage() {
    // Checked on every call rather than cached, so the info message is logged each time this
    // returns true.
    if (getPropertyManager().getBoolean(PROPERTY_REBEL_METRICS_TEST)) {
      log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    }
    return false;
  }

  public static String getRebelUser() {
    return rebelUser;
  }

  /**
   * Get JRebel version
   * @return JRebel version
   */
  public static synchronized String getRebelVersion() {
    // Synchronized so only one thread computes and stores the value; the first result, including
    // the "Unknown" fallback, is kept for the life of the class.
    if (rebelVersion == null) {
      // Specification-Version from the manifest of this class's package; it is null when the
      // manifest has no such entry.
      rebelVersion = RebelConf.class.getPackage().getSpecificationVersion();
      if (rebelVersion == null) {
        rebelVersion = "Unknown";
      }
    }
    return rebelVersion;
  }

  /**
   * @return true if license location information is available
   */
  public static boolean hasAnyLicensingProperty() {
    // Returns true at the first of the server URL, e-mail or license path keys whose lookup is
    // non-null; false only if all three are null.
    for (String key : new String[]{PROPERTY_REBEL_LICENSE_SERVER_URL, PROPERTY_REBEL_LICENSE_EMAIL, PROPERTY_REBEL_LICENSE_PATH}) {
      if (RebelConf.getProperty(key) != null) {
        return true;
      }
    }
    return false;
  }

  //
  // Delegation
  //

  public static String getProperty(String key) {
    return getPropertyManager().getProperty(key);
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    return getPropertyManager().getBooleanOrDefault(key, defaultValue);
  }

  public static String getString(String key, String defaultValue) {
    return getPropertyManager().getString(key, defaultValue);
  }

  public static int getInteger(String key, int defaultValue) {
    return getPropertyManager().getInteger(key, defaultValue);
  }

  public static long getLong(String key, long defaultVal) {
    return getPropertyManager().getLong(key, defaultVal);
  }

  public static PropertyManager getPropertyManager() {
    return propertyManager;
  }

  public static RebelPropertyResolver getPropertyResolver() {
    return getPropertyManager().getPropertyResolver();
  }
}
