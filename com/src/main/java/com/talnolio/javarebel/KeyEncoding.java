/*
 * Turns bytes to Base64 text and back, and makes random bytes from one shared SecureRandom.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * How keys, signatures and random tokens travel as text: Base64.
 */
final class KeyEncoding {
  private static final SecureRandom RANDOM = new SecureRandom();

  private KeyEncoding() {
  }

  static String encode(byte[] bytes) {
    return Base64.encodeBase64String(bytes);
  }

  static byte[] decode(String text) {
    return Base64.decodeBase64(text);
  }

  /**
   * A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
   */
  static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
