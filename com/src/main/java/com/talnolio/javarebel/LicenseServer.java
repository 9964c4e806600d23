package com.talnolio.javarebel;

import com.talnolio.javarebel.ServerResponse.FailoverResponse;
import com.talnolio.javarebel.ServerResponse.LeaseResponse;
import com.talnolio.javarebel.ServerResponse.StatusResponse;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.http.conn.HttpHostConnectException;
import org.zeroturnaround.http.Http;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import com.talnolio.licensing.LicenseServerMode;

/**
 * Client for one license server, with an optional failover server. Each request goes to a root URL
 * built from the configured server URL, and the last path segment of that URL is sent as the
 * token. activeUrl records which server issued the current lease, so later seat and lease calls go
 * to that same server.
 */
public final class LicenseServer {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Preference keys. They are written after each successful lease response, before its signature
   * is checked.
   */
  private static String GUID_KEY = "license-server-guid";
  private static String VERSION_KEY = "license-server-version";
  private static String ZERO_IDS_KEY = "license-server-zero-ids";
  /**
   * Sent as clientProtocolVersion. isSupportedProtocol accepts a server that reports this value or
   * "1.0".
   */
  private static final String PROTOCOL_VERSION = "1.1";
  /**
   * Applied to every request built by buildRequest.
   */
  private static final int TIMEOUT_MS = 10000; // 10 seconds

  private final String token;
  private final Http http;
  /**
   * Null when the configured URL is blank, has no parseable host, or is rejected by isUsableHost.
   * hasServerUrl reports this.
   */
  private String serverRootUrl;
  private String failoverUrl;
  /**
   * Null until acquireLease or submitStatistics sets it. reserveSeat and updateLease send their
   * requests here.
   */
  private String activeUrl;
  /**
   * Last failure message from a server. It is overwritten on each recorded failure, never cleared
   * on success, and prefixed onto thrown LicenseException messages.
   */
  private String statusMessage;

  protected LicenseServer() {
    // The failover URL stored earlier is filtered by the same host rule as the primary URL.
    String failoverUrl = OfflineLeaseStorage.loadFailoverUrl();
    this.failoverUrl = isUsableHost(failoverUrl) ? failoverUrl : null;
    this.http = HttpFactory.create(Environment.getHttpSettings());

    String serverUrl = Environment.getServerUrl();
    serverRootUrl = StringUtils.stripEnd(serverUrl, "/");
    serverRootUrl = ValidateCall.parentUrl(serverRootUrl);
    serverRootUrl = isUsableHost(serverRootUrl) ? serverRootUrl : null;

    // The token is derived independently of the root URL check, so it is set even when
    // serverRootUrl ends up null.
    serverUrl = Environment.getServerUrl();
    serverUrl = StringUtils.stripEnd(serverUrl, "/");
    token = ValidateCall.lastSegment(serverUrl);
    LOG.info("Created new LicenseServer client (" + this + ")");
  }

  /**
   * Returns false for blank input, unparseable URLs, and URLs without a host, such as ones with no
   * scheme. It also returns false when the last two labels of the host equal the fixed encoded
   * domain. Single-label hosts skip that comparison.
   */
  private static boolean isUsableHost(String url) {
    String host = parseHost(url);
    if (host == null) {
      return false;
    }

    // String.split takes a regex, so the dot must be escaped.
    String[] split = host.split("\\.");
    if (split.length > 1) {
      String hostend = split[split.length - 2] + "." + split[split.length - 1];
      if (new String(Base64.decodeBase64("bGFueXVzLmNvbQ==")).equals(hostend)) {
        return false;
      }
    }

    return true;
  }

  private static String parseHost(String url) {
    if (StringUtils.isBlank(url)) {
      return null;
    }
    try {
      // URI.getHost returns null for relative URIs or authorities it cannot parse as a server.
      return new URI(url).getHost();
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * Retries once against the failover URL, and only on LicenseException. If the failover also
   * fails, its exception propagates and the primary's is dropped. Other exceptions are not
   * retried.
   */
  private <T> T callWithFailover(final ServerCall<T> call) throws LicenseException {
    try {
      return call.execute(serverRootUrl);
    } catch (LicenseException ex) {
      if (hasFailover()) {
        return call.execute(failoverUrl);
      } else {
        throw ex;
      }
    }
  }

  /**
   * Connect to LicenseServer.
   */
  public final StatusResponse validate() throws LicenseException {
    return callWithFailover(new ValidateCall(this));
  }

  /**
   * Checks run in this order: HTTP status, then result code, then protocol version. The protocol
   * is only checked after SUCCESS. Known activation statuses are thrown before statusMessage is
   * touched.
   */
  StatusResponse doValidateConnection(String url) throws LicenseException {
    LOG.info("doValidateConnection to {} ..", url);
    Request request = buildRequest(ServerCall.VALIDATE_CONNECTION_PATH, url);

    StatusResponse serverResponse;
    try {
      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode != 200) {
        String message = "License server connection failed. HTTP error " + response.statusCode;
        LOG.warn(message);
        throw new LicenseException(message);
      }
      serverResponse = new StatusResponse(response.body);

      if (!"SUCCESS".equals(serverResponse.resultCode)) {
        if (isKnownActivationStatus(serverResponse.resultCode)) {
          throw toActivationException(serverResponse.resultCode);
        }
        // Recorded first so that the message thrown below is prefixed with this response's text.
        recordFailureMessage(serverResponse);
        reportFailure(serverResponse);
        String loginFailedMessage = "License server connection failed.";
        LOG.warn(loginFailedMessage + " Server result code: " + serverResponse.resultCode);
        if (statusMessage != null) {
          loginFailedMessage = statusMessage + " " + loginFailedMessage;
        }
        throw new LicenseException(loginFailedMessage);
      }
      if (!isSupportedProtocol(serverResponse.protocolVersion)) {
        warnServerTooOld();
        notifyServerTooOld();
        throw new LicenseException("License Server 3 or newer required.");
      }
    } catch (LicenseException e) {
      throw e;
    } catch (Exception e) {
      String message = "License server connection failed.";
      LOG.warn(message + " " + ErrorMessages.describe(e));
      throw new LicenseException(message, e);
    }

    LOG.debug("License server connection valid.");
    return serverResponse;
  }

  public final StatusResponse fetchLicenseStatus() throws LicenseException {
    return callWithFailover(new ServerCall<StatusResponse>() {

      private StatusResponse fetchStatus(String serverUrl) throws LicenseException {
        return LicenseServer.this.doFetchLicenseStatus(serverUrl);
      }

      @Override
      public final StatusResponse execute(final String url) throws LicenseException {
        return fetchStatus(url);
      }
    });
  }

  /**
   * Same flow as doValidateConnection, except that a 404 is treated as a server without this
   * endpoint.
   */
  private StatusResponse doFetchLicenseStatus(String url) throws LicenseException {
    LOG.info("doGetLicenseStatus to {} ..", url);
    Request request = buildRequest(ServerCall.LICENSE_STATUS_PATH, url);

    StatusResponse serverResponse;
    try {
      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode == 200) {
        serverResponse = new StatusResponse(response.body);

        if ("SUCCESS".equals(serverResponse.resultCode)) {
          LOG.debug("License server connection valid.");
        } else if (isKnownActivationStatus(serverResponse.resultCode)) {
          throw toActivationException(serverResponse.resultCode);
        } else {
          recordFailureMessage(serverResponse);
          reportFailure(serverResponse);
          String message = "License server connection failed.";
          LOG.warn(message + " Server result code: " + serverResponse.resultCode);
          if (statusMessage != null) {
            message = statusMessage + " " + message;
          }
          throw new LicenseException(message);
        }
      } else if (response.statusCode == 404) {
        LOG.debug("API method missing in LS. Fallback to validate-connection");
        // Same URL, not the failover. Anything it throws passes through the LicenseException
        // rethrow unchanged.
        serverResponse = doValidateConnection(url);
      } else {
        String message = "License server connection failed. HTTP error " + response.statusCode;
        LOG.warn(message);
        throw new LicenseException(message);
      }
    } catch (LicenseException e) {
      throw e;
    } catch (Exception e) {
      String message = "License server connection failed.";
      LOG.warn(message + ErrorMessages.describe(e));
      throw new LicenseException(message, e);
    }

    return serverResponse;
  }

  /**
   * Must list exactly the codes mapped in toActivationException. A code listed here but not mapped
   * there would hit the RuntimeException.
   */
  private static boolean isKnownActivationStatus(String status) {
    return "REBEL_CLIENT_CONFIRMED".equals(status) ||
           "REBEL_CLIENT_PENDING".equals(status) ||
           "REBEL_CLIENT_TIMED_OUT".equals(status) ||
           "CONFIRMATION_EMAIL_FAILED".equals(status) ||
           "REBEL_CLIENT_ACTIVATED".equals(status) ||
           "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status);
  }

  /**
   * Each status maps to a fixed number. getPendingStatus returns the same numbers for the first
   * five.
   */
  private static Licensing.ActivationException toActivationException(String jsonStatusCode) {
    if ("REBEL_CLIENT_CONFIRMED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(13, null, ResultMessages.messageFor(jsonStatusCode));
    }
    if ("REBEL_CLIENT_PENDING".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(12, null, ResultMessages.messageFor(jsonStatusCode));
    }
    if ("REBEL_CLIENT_TIMED_OUT".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(14, null, ResultMessages.messageFor(jsonStatusCode));
    }
    if ("CONFIRMATION_EMAIL_FAILED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(15, null, ResultMessages.messageFor(jsonStatusCode));
    }
    if ("REBEL_CLIENT_ACTIVATED".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(16, null, ResultMessages.messageFor(jsonStatusCode));
    }
    if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(jsonStatusCode)) {
      return new Licensing.ActivationException(22, null, ResultMessages.messageFor(jsonStatusCode));
    }
    throw new RuntimeException("Unmapped LS status code " + jsonStatusCode);
  }

  /**
   * activeUrl is reset to the primary first and is only switched when the failover issues a lease.
   * If both servers fail, it returns null and activeUrl stays on the primary.
   */
  final OfflineLease acquireLease(int offlineDays) {
    activeUrl = serverRootUrl;
    OfflineLease leases = requestLease(serverRootUrl, offlineDays);
    if (leases != null) {
      return leases;
    } else if (hasFailover()) {
      OfflineLease failoverLease = requestLease(failoverUrl, offlineDays);
      if (failoverLease != null) {
        // Records when the failover was last used, as epoch milliseconds.
        storePreference("license-server.failover-used.timestamp", String.valueOf(System.currentTimeMillis()));
        failoverLease.markChecked();
        activeUrl = failoverUrl;
      }
      return failoverLease;
    } else {
      return null;
    }
  }

  private OfflineLease acquireLeaseFromPrimary(final int offlineDays) {
    activeUrl = serverRootUrl;
    return requestLease(serverRootUrl, offlineDays);
  }

  private OfflineLease acquireLeaseFromFailover(final int offlineDays) {
    OfflineLease failoverLease = requestLease(failoverUrl, offlineDays);
    if (failoverLease != null) {
      storePreference("license-server.failover-used.timestamp", String.valueOf(System.currentTimeMillis()));
      failoverLease.markChecked();
      activeUrl = failoverUrl;
    }
    return failoverLease;
  }

  /**
   * Never throws; every failure path returns null. A negative offlineDays requests an online
   * lease, and zero or more requests an offline lease for that many days.
   */
  private OfflineLease requestLease(String url, int offlineDays) {
    OfflineLease lease = null;
    LOG.info("doAcquireLease to {} ..", url);
    try {
      Request request = buildRequest(ServerCall.LEASES_PATH, url);
      if (offlineDays >= 0) {
        request.param(ServerCall.OFFLINE_PARAM, Boolean.TRUE.toString());
        request.param(ServerCall.OFFLINE_DAYS_PARAM, String.valueOf(offlineDays));
      }

      // A fresh token is sent with each request and passed into the lease, so the signature check
      // binds the lease to this request.
      String randomness = newRandomToken();

      request.param(ServerCall.RANDOMNESS_PARAM, randomness);
      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode == 200) {
        LeaseResponse leaseResponse = new LeaseResponse(response.body);

        if ("SUCCESS".equals(leaseResponse.resultCode)) {

          // Checked before anything is stored, so an unsupported server leaves the stored
          // preferences untouched.
          if (!isSupportedProtocol(leaseResponse.protocolVersion)) {
            warnServerTooOld();
            notifyServerTooOld();

            return null;
          }

          byte[] serverRandomness = KeyEncoding.decode(leaseResponse.randomness);

          // The floating seat type is assumed when the server omits it.
          Integer seatType = leaseResponse.seatType != null ? leaseResponse.seatType : LicenseServerMode.LS_FLOATING.getCode();

          LOG.info("License registered to {}. License type: {}, LS version: {}, LS guid: {}",
                leaseResponse.registeredTo, LicenseServerMode.typeName(seatType), leaseResponse.serverVersion, leaseResponse.serverGuid);

          storePreference(GUID_KEY, leaseResponse.serverGuid);
          storePreference(VERSION_KEY, leaseResponse.serverVersion);
          // A null or empty list joins to null or "", which storePreference skips.
          storePreference(ZERO_IDS_KEY, StringUtils.join(leaseResponse.zeroIds, ","));
          LOG.debug("License orderId {}, zero-ids: {}", leaseResponse.orderId, leaseResponse.zeroIds);

          if (offlineDays >= 0) {
            lease = OfflineLease.createOffline(
              leaseResponse.leaseId,
              randomness,
              leaseResponse.signature,
              serverRandomness,
              leaseResponse.registeredTo,
              seatType,
              leaseResponse.orderId,
              leaseResponse.validFrom,
              leaseResponse.validUntil);
          } else {
            lease = OfflineLease.createOnline(
              leaseResponse.leaseId,
              randomness,
              leaseResponse.signature,
              serverRandomness,
              leaseResponse.registeredTo,
              seatType,
              leaseResponse.orderId);
          }

          // Both checks must pass. Preferences are already stored at this point even if the lease
          // is rejected.
          if (!lease.verifySignature() || !lease.isValid()) {
            LOG.error("Server signature validation failed!");

            return null;
          }
        } else {
          // lease stays null, so a non-SUCCESS result returns null.
          reportFailure(leaseResponse);
          recordFailureMessage(leaseResponse);
        }
      } else {
        lease = null;

        LOG.warnEcho(
          "FAILED to acquire lease from license server at URL " + url + ". HTTP response status code was "
              + response.statusCode + ".");
      }
    } catch (HttpHostConnectException het) {
      lease = null;

      LOG.warn("Unable to connect to LS! Connection attempt ended in HttpHostConnectException with message: " + het.toString());
    } catch (Exception e) {
      lease = null;

      LOG.error(e);
    }

    return lease;
  }

  private static void storePreference(String key, String value) {
    // Null or empty values are not written, so any earlier stored value remains.
    if (value != null && !value.isEmpty()) {
      PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(key, value);
    }
  }

  private static void warnServerTooOld() {
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
    LOG.warnEcho("License Server 3 or newer required.");
    LOG.warnEcho("JRebel {} does not support this License Server version.", RebelConf.getRebelVersion());
    LOG.warnEcho("Contact your administrator to upgrade to License Server 3.");
    LOG.warnEcho("*******************");
    LOG.warnEcho("*******************");
  }

  private static void notifyServerTooOld() {
    // A failed notification is ignored so that licensing carries on.
    try {
      IDENotificationsFactory.getInstance().notify(
          "License Server 3 or newer required",
          "JRebel " + RebelConf.getRebelVersion() + " does not support this License Server version.\n" +
          "Contact your administrator to upgrade to License Server 3.",
          IDENotifications.IDENotificationLevel.ERROR,
          IDENotifications.IDENotificationType.LICENSE_SERVER
      );
    } catch (Exception ignored) {}
  }

  /**
   * 8 random bytes, encoded with KeyEncoding.
   */
  private static String newRandomToken() {
    return KeyEncoding.encode(KeyEncoding.randomBytes(8));
  }

  /**
   * @return True if ping was successful, False otherwise
   */
  public synchronized final boolean reserveSeat() {
    LOG.info("doReserveManagedSeat to {} ..", activeUrl);

    Request request = buildRequest(ServerCall.RESERVE_SEAT_PATH, activeUrl);
    try {
      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode == 200) {
        ServerResponse serverResponse = new ServerResponse(response.body);

        if ("SUCCESS".equals(serverResponse.resultCode)) {
          return true;
        }

        reportFailure(serverResponse);
        return false;
      }

      LOG.warn("Server ping failed! (HTTP status code was " + response.statusCode + ")");
      return false;
    } catch (Exception e) {
      LOG.error("Following error during license server ping: " + e.toString());
      return false;
    }
  }

  /**
   * The lease's validity is extended only when the server answers SUCCESS and the returned
   * signature and randomness verify.
   */
  final boolean updateLease(OfflineLease lease) {
    LOG.info("updateLease to {} ..", activeUrl);

    try {
      Request request = buildRequest(String.format(ServerCall.LEASE_BY_ID_PATH, lease.getLeaseId().toString()), activeUrl);
      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode == 200) {
        ServerResponse serverResponse = new ServerResponse(response.body);

        if ("SUCCESS".equals(serverResponse.resultCode)) {
          if (LicenseDataFormatter.verify(serverResponse.signature, serverResponse.randomness)) {
            lease.extendValidity();
            return true;
          }
          LOG.warn("Signature validation failed!");
          return false;
        }

        reportFailure(serverResponse);
        return false;
      }


      LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
      return false;
    } catch (Exception e) {
      LOG.error("Following error during license server lease update: " + e.toString());
      return false;
    }
  }

  /**
   * If no lease has been acquired yet, activeUrl is pinned to the primary, and later seat and
   * lease calls use it too. Each call reports one redeploy and its turnaround time. quiet
   * suppresses the failure logs only.
   */
  final boolean submitStatistics(StatisticsCollector.RedeployStatisticsEvent event, boolean quiet) {
    if (activeUrl == null) {
      activeUrl = serverRootUrl;
    }

    LOG.trace("submitStatistics to {} ..", activeUrl);
    try {
      Request request = buildRequest(ServerCall.STATISTICS_PATH, activeUrl);
      request.param(ServerCall.REDEPLOYS_PARAM, "1");
      request.param(ServerCall.DURATION_PARAM, Integer.toString(event.getTurnaroundTime()));

      logRequest(request);
      Response response = http.post(request);
      logResponse(response);

      if (response.statusCode == 200) return true;
      if (!quiet) LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
      return false;
    } catch (Exception e) {
      if (!quiet) {
        LOG.error("Unknown error when submitting statistics to license server. Error: " + e.toString());
      }
      return false;
    }
  }

  /**
   * Always asks the primary, using a GET. On SUCCESS the failover URL is replaced, persisted for
   * the next constructor run, and timestamped.
   */
  final boolean fetchFallback() {
    LOG.trace("getFallback to {} ..", serverRootUrl);
    try {
      Request request = newRequest(LicenseEndpoints.FAILOVER_PATH);
      logRequest(request);
      Response response = http.get(request);
      logResponse(response);

      if (response.statusCode == 200) {
        FailoverResponse failoverResponse = new FailoverResponse(response.body);

        if ("SUCCESS".equals(failoverResponse.resultCode)) {
          failoverUrl = failoverResponse.failoverUrl;
          OfflineLeaseStorage.saveFailoverUrl(failoverUrl);
          storePreference("license-server.failover-configured.timestamp", String.valueOf(System.currentTimeMillis()));
          LOG.info("Successfully acquired the URL of failover server (" + failoverUrl + ")");
          return true;
        }

        reportFailure(failoverResponse);
        // A server reporting that no failover is configured still counts as a successful answer.
        return "FAILOVER_NOT_CONFIGURED".equals(failoverResponse.resultCode);
      }

      LOG.warn("Server query failed! (HTTP status code was " + response.statusCode + ")");
      return false;
    } catch (Exception e) {
      LOG.error("Unable to get info about fallback licenses. Error: " + e.toString());
      return false;
    }
  }

  /**
   * Always sent to the primary, as an HTTP DELETE. True only for status 200.
   */
  final boolean deleteLease(OfflineLease lease) {
    LOG.trace("deleteLease to {} ..", serverRootUrl);
    try {
      Request request = newRequest(String.format(ServerCall.LEASE_DELETE_PATH, lease.getLeaseId().toString()));

      logRequest(request);
      Response response = http.delete(request);
      logResponse(response);

     return response.statusCode == 200;
    } catch (Exception e) {
      LOG.error("Unable to delete lease. Exception " + e.getClass().getName() + " : " + e.getMessage());
      return false;
    }
  }

  final int getPendingStatus() {
    LOG.info("getPendingStatus to {} ..", serverRootUrl);
    // If UTF-8 encoding were refused, the raw GUID is used in the path.
    String rebelClientGuid = ClientSecrets.getGuid();
    try {
      rebelClientGuid = URLEncoder.encode(ClientSecrets.getGuid(), "UTF-8");
    } catch (UnsupportedEncodingException ignored) {
    }

    Request request = buildRequest(ServerCall.STATE_PATH + "/" + rebelClientGuid, serverRootUrl);
    final String message = "License server connection failed. HTTP Status code was ";
    try {
      logRequest(request);
      Response response = http.get(request);
      logResponse(response);

      if (response.statusCode == 200) {
        ServerResponse serverResponse = new ServerResponse(response.body);
        LOG.debug("jsonStatusCode " + serverResponse.resultCode);

        if ("REBEL_CLIENT_CONFIRMED".equals(serverResponse.resultCode)) {
          // The same numbers that toActivationException uses for these statuses.
          return 13;
        }
        if ("REBEL_CLIENT_PENDING".equals(serverResponse.resultCode)) {
          return 12;
        }
        if ("REBEL_CLIENT_TIMED_OUT".equals(serverResponse.resultCode)) {
          return 14;
        }
        if ("CONFIRMATION_EMAIL_FAILED".equals(serverResponse.resultCode)) {
          return 15;
        }
        if ("REBEL_CLIENT_ACTIVATED".equals(serverResponse.resultCode)) {
          return 16;
        }
        LOG.warn("License server communication failed with result code: " + serverResponse.resultCode);
      }
      LOG.warn(message + response.statusCode);
    } catch (Exception e) {
      LOG.warn("License server connection failed with error: " + ErrorMessages.describe(e));
    }
    // An unknown result code, a non-200 status, or an exception all return 12, the same value as a
    // pending status.
    return 12;
  }

  @Override
  public final String toString() {
    // Includes the token and the installation GUID, and is logged by the constructor.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("serverRootUrl", serverRootUrl)
        .append("token", token)
        .append("installationGuid", ClientSecrets.getGuid())
        .toString();
  }

  public final String getServerRootUrl() {
    return serverRootUrl;
  }

  /**
   * Always targets the primary, never the failover or activeUrl.
   */
  private Request newRequest(String urlWithoutParams) {
    return buildRequest(urlWithoutParams, serverRootUrl);
  }

  /**
   * Every request carries the token, GUID, client time, protocol version, user, version, an
   * optional defined user id, and a signature.
   */
  private Request buildRequest(String urlWithoutParams, String rootUrl) {
    String url = rootUrl + "/" + urlWithoutParams;
    Request request = new Request(url);
    request.setTimeout(TIMEOUT_MS);

    // The same time value goes into clientTime and into the signed text, so the two match.
    Calendar now = Calendar.getInstance();
    String time = String.valueOf(now.getTimeInMillis());
    request.param(ServerCall.TOKEN_PARAM, token);
    request.param(ServerCall.GUID_PARAM, ClientSecrets.getGuid());
    request.param(ServerCall.CLIENT_TIME_PARAM, time); // epoch timestamp in ms
    request.param(ServerCall.PROTOCOL_VERSION_PARAM, PROTOCOL_VERSION);
    request.param(ServerCall.USERNAME_PARAM, RebelConf.getRebelUser());
    request.param(ServerCall.REBEL_VERSION_PARAM, RebelConf.getRebelVersion());

    String definedUserId = Environment.getDefinedUserId();
    if (StringUtils.isNotEmpty(definedUserId)) {
      request.param(ServerCall.DEFINED_USER_ID_PARAM, definedUserId);
    }

    // the "signature" request parameter holds the following String, signed and encoded:
    // "[installation-guid];[current epoch timestamp as ms]".
    String plaintext = ClientSecrets.getGuid() + ";" + time;
    LOG.trace("Signing the string: {}", plaintext);
    byte[] signature = InstallationSigner.sign(plaintext.getBytes());
    request.param(ServerCall.SIGNATURE_PARAM, KeyEncoding.encode(signature));

    return request;
  }

  /**
   * Same "guid;content" format as the signature in buildRequest.
   */
  @SuppressWarnings("unused")
  private static String signString(String content) {
    String plaintext = ClientSecrets.getGuid() + ";" + content;
    LOG.trace("Signing the string: {}", plaintext);
    byte[] signature = InstallationSigner.sign(plaintext.getBytes());
    return KeyEncoding.encode(signature);
  }

  private boolean hasFailover() {
    return failoverUrl != null;
  }

  /**
   * Log level depends on the result code: debug when no failover is configured, info when failover
   * is not allowed, and a warning echo for everything else.
   */
  private static void reportFailure(ServerResponse serverResponse) {
    if ("FAILOVER_NOT_CONFIGURED".equals(serverResponse.resultCode)) {
      LOG.debug(ResultMessages.messageFor(serverResponse.resultCode));
    } else if ("FAILOVER_UNALLOWED".equals(serverResponse.resultCode)) {
      LOG.info(ResultMessages.messageFor(serverResponse.resultCode));
    } else {
      LOG.warnEcho(ResultMessages.messageFor(serverResponse.resultCode, serverResponse.resultMessage));
    }
  }

  private void recordFailureMessage(ServerResponse serverResponse) {
    statusMessage = ResultMessages.messageFor(serverResponse.resultCode, serverResponse.resultMessage);
  }

  public final String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Paths are relative to the root URL. Each %s takes a lease id. The values repeat those in
   * LicenseEndpoints.
   */
  interface ServerCall<T> {
    public static final String VALIDATE_CONNECTION_PATH = "jrebel/validate-connection";
    public static final String LICENSE_STATUS_PATH = "jrebel/license-status";
    public static final String LEASES_PATH = "jrebel/leases";
    public static final String LEASE_BY_ID_PATH = "jrebel/leases/%s";
    public static final String RESERVE_SEAT_PATH = "jrebel/leases-reserve-seat";
    public static final String LEASE_DELETE_PATH = "jrebel/leases/%s";
    public static final String STATISTICS_PATH = "jrebel/statistics";
    public static final String FAILOVER_PATH = "jrebel/failover";
    public static final String STATE_PATH = "/api/rebel-client/state";
    public static final String USERNAME_PARAM = "username";
    public static final String GUID_PARAM = "guid";
    public static final String CLIENT_TIME_PARAM = "clientTime";
    public static final String TOKEN_PARAM = "token";
    public static final String DURATION_PARAM = "duration";
    public static final String REDEPLOYS_PARAM = "redeploys";
    public static final String RANDOMNESS_PARAM = "randomness";
    public static final String OFFLINE_PARAM = "offline";
    public static final String OFFLINE_DAYS_PARAM = "offlineDays";
    public static final String REBEL_VERSION_PARAM = "rebelVersion";
    public static final String PROTOCOL_VERSION_PARAM = "clientProtocolVersion";
    public static final String SIGNATURE_PARAM = "signature";
    public static final String DEFINED_USER_ID_PARAM = "definedUserId";

    T execute(String url) throws LicenseException;
  }

  /**
   * Accepts exactly "1.0" or "1.1". A null version is unsupported.
   */
  private static boolean isSupportedProtocol(String version) {
    if (version != null && (version.equals("1.0") || version.equals(PROTOCOL_VERSION))) {
      LOG.debug("License server protocol 1.0+.");
      return true;
    }
    return false;
  }

  /**
   * Building the full URL can throw. Every caller calls this inside its own try block.
   */
  private static void logRequest(Request request) throws MalformedURLException, UnsupportedEncodingException {
    LOG.trace("HTTP request that we're sending: {}", request.urlWithParams().toExternalForm());
  }

  private static void logResponse(Response response) {
    LOG.trace("Server response received. Response body: {} ; status code: {}", response.body, response.statusCode);
  }

  public final boolean hasServerUrl() {
    return serverRootUrl != null;
  }
}
