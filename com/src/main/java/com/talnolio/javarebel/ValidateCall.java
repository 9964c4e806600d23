package com.talnolio.javarebel;

import com.talnolio.javarebel.ServerResponse.StatusResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Server call that validates the connection to the given license server URL.
 */
public class ValidateCall implements LicenseServer.ServerCall<StatusResponse> {
    /**
     * Validates a connection by delegating to LicenseServer.doValidateConnection for each URL it
     * is given.
     */
    private LicenseServer server;
    ValidateCall(LicenseServer server) {
        this.server = server;
    }

    private StatusResponse validateConnection(final String url) throws LicenseException {
        return server.doValidateConnection(url);
    }

    @Override
    public final StatusResponse execute(final String url) throws LicenseException {
        return validateConnection(url);
    }

    /**
     * Leaves server unset. execute needs the other constructor.
     */
    public ValidateCall() {}

  public static String parentUrl(String serverUrl) {
    serverUrl = StringUtils.stripEnd(serverUrl, "/");
    return StringUtils.substringBeforeLast(serverUrl, "/");
  }

  public static String lastSegment(String serverUrl) {
    serverUrl = StringUtils.stripEnd(serverUrl, "/");
    return StringUtils.substringAfterLast(serverUrl, "/");
  }

  public static String stripTrailingSlash(String serverUrl) {
    return StringUtils.stripEnd(serverUrl, "/");
  }
}
