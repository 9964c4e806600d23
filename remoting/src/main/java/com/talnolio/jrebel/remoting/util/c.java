package com.talnolio.jrebel.remoting.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the text that the x-rebel-sig header stands for.
 */
public final class c {

  private c() {
  }

  /**
   * The SHA-256 hash of the bytes.
   */
  public static byte[] a(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
