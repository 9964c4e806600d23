package com.talnolio.javarebel.conf;

/**
 * All JRebel configuration keys are kept here.<br/>
 * Prefer using {@link RebelConf} when reading configuration settings.<br/>
 * Please add proper Javadoc when you add a new key here..<br/>
 */
public interface RebelProperties {

  // REBEL CONFIGURATION

  /** Jrebel configuration base directory. */
  String PROPERTY_REBEL_BASE = "rebel.base";

  /** Jrebel configuration base directory. */
  String ENV_VARIABLE_REBEL_BASE = "REBEL_BASE";

  /** Jrebel metadata path. */
  String PROPERTY_REBEL_METADATA_PATH = "rebel.metadata.path";

  /**
   * This sets current user.
   * By default it is system property "user.name".
   */
  String PROPERTY_REBEL_USER = "rebel.user";

  // REBEL LICENSE CONFIGURATION

  /** jrebel configuration file */
  String REBEL_PROPERTIES_FILENAME = "jrebel.properties";

  /** Jrebel properties property. */
  String PROPERTY_REBEL_PROPERTIES = "rebel.properties";

  /** Jrebel configuration file revision. */
  String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  /** Preferred license. If multiple licenses specified in a jrebel configuration file, you may choose a default here. */
  String PROPERTY_REBEL_PREFERRED_LICENSE = "rebel.preferred.license";

  /** URL of the license server. */
  String PROPERTY_REBEL_LICENSE_SERVER_URL = "rebel.license.url";

  /** License e-mail. */
  String PROPERTY_REBEL_LICENSE_EMAIL = "rebel.license.email";

  /** Path to license file or directory. */
  String PROPERTY_REBEL_LICENSE_PATH = "rebel.license";

  /** Redirects metrics to a test project. */ 
  String PROPERTY_REBEL_METRICS_TEST = "rebel.metrics.use_test_storage";

  /**
   * jrebel version property file
   */
  String PROPERTY_JREBEL_VERSION_FILENAME = "jrebel-version";


  // STATISTICS RELATED
  
  String PROPERTY_REBEL_STATS_TIME = "rebel.stats.time";
  
  /**
   * Default for PROPERTY_REBEL_STATS_TIME, used by RebelConf.turnaroundTime() when that property
   * is not set.
   */
  int DEFAULT_TURNAROUND_TIME = 146;

  /**
   * Prefix of project path properties.
   * Format rebel.projectpath.<LABEL>
   */
  String PROPERTY_REBEL_PROJECTPATH_PREFIX = "rebel.projectpath.";
  
  /**
   * The property to print output to the console
   */
  String PROPERTY_REBEL_CONSOLE_LOG = "rebel.ide.console_log";

  /**
   * Suppresses the version in the HTTP user agent.
   */
  String PROPERTY_SUPPRESS_HTTP_USER_AGENT_VERSION = "rebel.http.suppress-user-agent-version";
}
