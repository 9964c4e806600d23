package com.talnolio.jrebel.remoting.crypto;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public final class RSAHelper {

  private RSAHelper() {
  }

  /**
   * The SHA-1 hash of the text's UTF-8 bytes, in hex.
   */
  public static String getSha1(String text) {
    return DigestUtils.sha1Hex(text.getBytes(StandardCharsets.UTF_8));
  }
}
