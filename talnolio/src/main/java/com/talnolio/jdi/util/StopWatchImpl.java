package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.Logger;

/**
 * Logs how long a named piece of work took, when the log is enabled.
 */
public final class StopWatchImpl implements StopWatch {
  private static final Logger log = Logger.getLogger("StopWatch");

  private final String name;
  private final long start = System.nanoTime();

  private StopWatchImpl(String name) {
    this.name = name;
  }

  public static StopWatch create(String name) {
    return new StopWatchImpl(name);
  }

  @Override
  public void stop() {
    if (log.isEnabled()) {
      log.log(name + " took " + (System.nanoTime() - start) / 1000 + " us");
    }
  }
}
