package com.talnolio.jdi;

import com.sun.jdi.StackFrame;

/**
 * Turns a frame that the debugger hands back into the wrapper it was given. In this library the
 * debugger holds the wrappers themselves, so the frame is returned as it is.
 */
public final class JRWrapperProxy {

  private JRWrapperProxy() {
  }

  public static StackFrame up(StackFrame frame) {
    return frame;
  }
}
