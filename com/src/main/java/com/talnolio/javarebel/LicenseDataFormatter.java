package com.talnolio.javarebel;

/**
 * Checks the signatures that a license server puts on its leases.
 */
final class LicenseDataFormatter {

  private LicenseDataFormatter() {
  }

  /**
   * A server's signature can only be checked with the license server's public key. No such key
   * ships with this library and none is made, so no signature verifies.
   */
  static boolean verify(String signature, String signedData) {
    return false;
  }
}
