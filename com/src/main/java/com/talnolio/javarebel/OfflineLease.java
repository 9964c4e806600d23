package com.talnolio.javarebel;

/**
 * A lease that a license server issued: online, or offline for a period.
 */
final class OfflineLease {
  private final String leaseId;
  private final String randomness;
  private final String signature;
  private final byte[] serverRandomness;
  private final String registeredTo;
  private final int seatType;
  private final String orderId;
  private Long validFrom;
  private Long validUntil;
  private long lastChecked;

  private OfflineLease(String leaseId, String randomness, String signature, byte[] serverRandomness,
                       String registeredTo, int seatType, String orderId, Long validFrom, Long validUntil) {
    this.leaseId = leaseId;
    this.randomness = randomness;
    this.signature = signature;
    this.serverRandomness = serverRandomness;
    this.registeredTo = registeredTo;
    this.seatType = seatType;
    this.orderId = orderId;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
  }

  static OfflineLease createOffline(String leaseId, String randomness, String signature, byte[] serverRandomness,
                                    String registeredTo, int seatType, String orderId, Long validFrom, Long validUntil) {
    return new OfflineLease(leaseId, randomness, signature, serverRandomness, registeredTo, seatType, orderId, validFrom, validUntil);
  }

  static OfflineLease createOnline(String leaseId, String randomness, String signature, byte[] serverRandomness,
                                   String registeredTo, int seatType, String orderId) {
    return new OfflineLease(leaseId, randomness, signature, serverRandomness, registeredTo, seatType, orderId, null, null);
  }

  String getLeaseId() {
    return leaseId;
  }

  /**
   * The server signs the client's randomness together with its own.
   */
  boolean verifySignature() {
    return LicenseDataFormatter.verify(signature, randomness + ";" + KeyEncoding.encode(serverRandomness));
  }

  /**
   * An online lease is valid while the server confirms it; an offline one within its period.
   */
  boolean isValid() {
    long now = System.currentTimeMillis();
    return validUntil == null || (validFrom == null || validFrom <= now) && now <= validUntil;
  }

  void markChecked() {
    lastChecked = System.currentTimeMillis();
  }

  /**
   * Starts an offline lease's period again from now, with the same length.
   */
  void extendValidity() {
    long now = System.currentTimeMillis();
    if (validUntil != null) {
      validUntil = now + (validUntil - (validFrom != null ? validFrom : now));
      validFrom = now;
    }
    markChecked();
  }
}
