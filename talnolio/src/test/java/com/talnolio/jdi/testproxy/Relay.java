package com.talnolio.jdi.testproxy;

import jditarget.Target;

/** Stands for the tool's own code between two frames of the debugged program. */
public class Relay {
  public static void call(Target target, int arg) {
    target.work(arg);
  }
}
