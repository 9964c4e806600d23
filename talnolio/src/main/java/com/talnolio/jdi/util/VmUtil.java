package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;

public final class VmUtil {
  /**
   * When on, popping a frame that the tool's frames called also pops those frames, so the program
   * goes back to the visible caller. Off by default.
   */
  public static final String PROPERTY_POP_TO_PROXY_FRAME = "rebel.debugger.pop_to_proxy_frame";

  private VmUtil() {
  }

  public static boolean popToProxyFrame() {
    return RebelConf.getBooleanOrDefault(PROPERTY_POP_TO_PROXY_FRAME, false);
  }
}
