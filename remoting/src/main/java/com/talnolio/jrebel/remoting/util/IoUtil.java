/*
 * Static byte helpers: hex text to and from bytes through Commons Codec, and gzip compression into
 * a new array.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public final class IoUtil {

  private IoUtil() {
  }

  public static String toHex(byte[] bytes) {
    return Hex.encodeHexString(bytes);
  }

  /**
   * @throws IllegalArgumentException when the text is no hex
   */
  public static byte[] fromHex(String hex) {
    try {
      return Hex.decodeHex(hex);
    } catch (DecoderException e) {
      // Odd length or a non-hex character becomes an unchecked exception.
      throw new IllegalArgumentException(e);
    }
  }

  public static byte[] encodeGzip(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      in.transferTo(gzip);
    }
    // Read only after the try block has closed the gzip stream, which writes the gzip trailer;
    // earlier bytes would be incomplete.
    return out.toByteArray();
  }

  public static byte[] encodeGzip(byte[] data) throws IOException {
    return encodeGzip(new ByteArrayInputStream(data));
  }
}
