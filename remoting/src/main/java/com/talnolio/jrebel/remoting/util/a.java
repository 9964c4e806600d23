package com.talnolio.jrebel.remoting.util;

/**
 * Makes the text of the x-rebel-sig header from the hash that {@link c#a} gives. No signing key
 * ships with the library, so the text is the hash itself, in hex.
 */
public final class a {

  private a() {
  }

  public static String a(byte[] hash) {
    return IoUtil.toHex(hash);
  }
}
