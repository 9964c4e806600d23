/*
 * Ends a timed piece of work; StopWatchImpl logs how long it took.
 */
package com.talnolio.jdi.util;

public interface StopWatch {
  void stop();
}
