package com.talnolio.jdi;

/**
 * Told when a thread of the target VM may have run, so that what was read from its stack is stale.
 */
public interface JRThreadStateListener {
  void threadStateMayHaveChanged();
}
