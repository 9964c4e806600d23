/*
 * Thin layer over an slf4j logger whose name gets the com.talnolio.jdi. prefix.
 */
package com.talnolio.jdi.util.log;

import org.slf4j.LoggerFactory;

/**
 * The debugger wrappers' log, on slf4j at debug level.
 */
public final class Logger {
  private final org.slf4j.Logger log;

  private Logger(String name) {
    this.log = LoggerFactory.getLogger("com.talnolio.jdi." + name);
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public boolean isEnabled() {
    return log.isDebugEnabled();
  }

  public void log(String message) {
    log.debug(message);
  }

  public void error(Throwable t) {
    // String.valueOf turns a null message into the text "null".
    log.error(String.valueOf(t.getMessage()), t);
  }
}
