/*
 * Adds whole-array conveniences to the Bouncy Castle HMAC: one call feeds an entire array, another
 * returns the finished MAC in a correctly sized array.
 */
package com.talnolio.jrebel.remoting.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.macs.HMac;

/**
 * An HMAC that takes and gives whole arrays.
 */
public class ExtendedHMac extends HMac {

  public ExtendedHMac(Digest digest) {
    super(digest);
  }

  public void update(byte[] data) {
    update(data, 0, data.length);
  }

  public byte[] doFinal() {
    byte[] mac = new byte[getMacSize()];
    doFinal(mac, 0);
    return mac;
  }
}
