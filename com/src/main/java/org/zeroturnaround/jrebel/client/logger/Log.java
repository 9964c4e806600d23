/*
 * Wraps one slf4j Logger per class and passes each call straight through, so levels and {}
 * placeholders behave as slf4j defines them.
 */
package org.zeroturnaround.jrebel.client.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class's log, on slf4j. Messages take {} placeholders.
 */
public class Log {
  private final Logger logger;

  public Log(Class<?> type) {
    this.logger = LoggerFactory.getLogger(type);
  }

  public void debug(String message, Object... args) {
    logger.debug(message, args);
  }

  public void trace(String message, Object... args) {
    logger.trace(message, args);
  }

  public void error(String message, Object... args) {
    logger.error(message, args);
  }

  public void error(Throwable t) {
    // String.valueOf turns a null exception message into the text "null", so slf4j still gets a
    // message string along with the throwable.
    logger.error(String.valueOf(t.getMessage()), t);
  }
}
