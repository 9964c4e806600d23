package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * The debugger-side settings, read through RebelConf on each call.
 */
public final class Configuration {
  /** Whether the tool's own stack frames are hidden from the debugger. On by default. */
  public static final String PROPERTY_HIDE_REBEL_FRAMES = "rebel.debugger.hide_rebel_frames";
  /** The kind of IDE that hosts the debugger, as a number. */
  public static final String PROPERTY_IDE_TYPE = "rebel.debugger.ide_type";

  private static final Configuration INSTANCE = new Configuration();

  private Configuration() {
  }

  public static Configuration getInstance() {
    return INSTANCE;
  }

  public int getIDEType() {
    return RebelConf.getInteger(PROPERTY_IDE_TYPE, 0);
  }

  public boolean hideRebelStackFrames() {
    return RebelConf.getBooleanOrDefault(PROPERTY_HIDE_REBEL_FRAMES, true);
  }
}
