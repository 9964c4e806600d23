/*
 * Wraps an slf4j Logger named at creation. Each method passes straight through, with the arguments
 * filling {} placeholders. warnEcho also prints the formatted text to the console.
 */
package org.zeroturnaround.javarebel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * The licensing log, on slf4j. Messages take {} placeholders; warnEcho also prints the warning
 * to the console.
 */
public class LicensingLogger {
  private final Logger logger;

  /**
   * Package-private, so other code gets instances from LicensingLoggerFactory.
   */
  LicensingLogger(String name) {
    this.logger = LoggerFactory.getLogger(name);
  }

  public void info(String message, Object... args) {
    logger.info(message, args);
  }

  public void debug(String message, Object... args) {
    logger.debug(message, args);
  }

  public void trace(String message, Object... args) {
    logger.trace(message, args);
  }

  public void warn(String message, Object... args) {
    logger.warn(message, args);
  }

  public void warnEcho(String message, Object... args) {
    logger.warn(message, args);
    // arrayFormat fills the placeholders the way the logger does, so console and log match. The
    // line is printed even when the log level drops warnings.
    System.out.println(MessageFormatter.arrayFormat(message, args).getMessage());
  }

  public void error(String message) {
    logger.error(message);
  }

  public void error(Throwable t) {
    // String.valueOf turns a null message into the text "null" instead of failing; the stack trace
    // is still logged.
    logger.error(String.valueOf(t.getMessage()), t);
  }
}
