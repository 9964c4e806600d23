/*
 * Makes a new LicensingLogger for each call, on slf4j's logger with that name.
 */
package org.zeroturnaround.javarebel;

public final class LicensingLoggerFactory {

  private LicensingLoggerFactory() {
  }

  public static LicensingLogger getInstance(String name) {
    return new LicensingLogger(name);
  }
}
