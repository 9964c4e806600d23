package com.talnolio.javarebel;

/** REST API paths of the license server */
interface LicenseEndpoints {
  /**
   * These values must stay identical to LicenseServer.ServerCall.
   */
  public static final String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";
  public static final String LICENSE_STATUS_PATH = "jrebel/license-status";
  public static final String LEASES_PATH = "jrebel/leases";
  public static final String LEASE_BY_ID_PATH = "jrebel/leases/%s";
  public static final String RESERVE_SEAT_PATH = "jrebel/leases-reserve-seat";
  public static final String LEASE_DELETE_PATH = "jrebel/leases/%s";
  public static final String STATISTICS_PATH = "jrebel/statistics";
  /**
   * LicenseServer.fetchFallback reads this constant from here.
   */
  public static final String FAILOVER_PATH = "jrebel/failover";
  public static final String STATE_PATH = "/api/rebel-client/state";
}
