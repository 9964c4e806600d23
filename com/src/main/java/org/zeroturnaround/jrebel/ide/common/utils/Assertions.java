/*
 * Argument checks that throw IllegalArgumentException with the caller's message; assertSame
 * compares references with !=, so equal but distinct objects fail.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

public final class Assertions {

  private Assertions() {
  }

  public static void assertNotNull(String message, Object value) {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  public static void assertSame(String message, Object expected, Object actual) {
    if (expected != actual) {
      throw new IllegalArgumentException(message);
    }
  }
}
