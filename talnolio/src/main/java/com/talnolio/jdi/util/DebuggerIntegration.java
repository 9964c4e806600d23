package com.talnolio.jdi.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the methods that the debugger invoked in the target VM. An invocation runs the thread
 * and invalidates the frames read before it.
 */
public class DebuggerIntegration {
  private final AtomicInteger invokeCount = new AtomicInteger();

  public int getInvokeCount() {
    return invokeCount.get();
  }

  public void invoked() {
    invokeCount.incrementAndGet();
  }
}
