package com.talnolio.licensing;

/**
 * The kinds of seat that a license server hands out.
 */
public enum LicenseServerMode {
  LS_FLOATING(1, "floating");

  private final int code;
  private final String typeName;

  LicenseServerMode(int code, String typeName) {
    this.code = code;
    this.typeName = typeName;
  }

  public int getCode() {
    return code;
  }

  public static String typeName(int code) {
    for (LicenseServerMode mode : values()) {
      if (mode.code == code) {
        return mode.typeName;
      }
    }
    return "unknown (" + code + ")";
  }
}
