/*
 * Exercises LicenseServer against local HTTP servers: one server from the stubs package, started
 * once for the whole class, and throwaway JDK HttpServer instances made per test by answering(),
 * which record each request's path and body. A client is configured only through the
 * rebel.license.url system property, so client() sets it right before constructing LicenseServer.
 * After each test the stored failover URL is cleared and the throwaway servers are stopped, so no
 * test sees another's servers or failover.
 */
package com.talnolio.javarebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollector;

import stubs.LicenseServerStandIn;

class LicenseServerTest {
  private static LicenseServerStandIn standIn;
  private final List<HttpServer> answering = new ArrayList<>();
  private final List<String> asked = new ArrayList<>();
  private final List<String> sent = new ArrayList<>();

  @BeforeAll
  static void start() throws IOException {
    // Set before any client is built, so metadata read or written during these tests starts from
    // an empty temporary directory.
    System.setProperty("rebel.metadata.path", Files.createTempDirectory("rebel-metadata").toString());
    // Port 0 lets the system choose a free port, which port() reports back.
    standIn = new LicenseServerStandIn(0);
  }

  @AfterAll
  static void stop() {
    standIn.close();
  }

  @AfterEach
  void cleanUp() {
    // A test that saves a failover URL would otherwise send later tests' fallback requests to a
    // server that has already been stopped.
    OfflineLeaseStorage.saveFailoverUrl(null);
    // stop(0) stops each server without waiting for open exchanges to finish.
    answering.forEach(server -> server.stop(0));
  }

  private static LicenseServer client(String url) {
    // The property is JVM-wide, so each call simply overwrites the URL that the previous client
    // was given.
    System.setProperty("rebel.license.url", url);
    return new LicenseServer();
  }

  private static LicenseServer standInClient() {
    // The last path segment is taken as the token, as serverUrlWithoutHostOrWithTrailingSlash
    // shows.
    return client("http://localhost:" + standIn.port() + "/stand-in-token");
  }

  /** A server on this machine that gives every request the same answer; returns its root URL. */
  private String answering(int status, String body) throws IOException {
    // Binds to loopback on a free port; a backlog of 0 leaves the system default in place.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Paths and bodies are recorded so tests can assert which endpoint was called and what was
      // posted.
      asked.add(exchange.getRequestURI().getPath());
      sent.add(new String(exchange.getRequestBody().readAllBytes()));
      byte[] bytes = body.getBytes();
      // For an empty body, a length of 0 makes the JDK server use chunked encoding, which still
      // ends with no content.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    answering.add(server);
    // No trailing slash, so callers append "/token" to form a full license URL.
    return "http://localhost:" + server.getAddress().getPort();
  }

  private static OfflineLease lease() {
    return OfflineLease.createOnline("lease-1", "token", null, new byte[8], "nobody", 1, null);
  }

  @Test
  void validateIsRefused() {
    LicenseServer server = standInClient();
    // The exception message is the server's refusal followed by " License server connection
    // failed.", while getStatusMessage holds the bare refusal.
    LicenseException refusal = assertThrows(LicenseException.class, server::validate);
    assertEquals(LicenseServerStandIn.REFUSAL + " License server connection failed.", refusal.getMessage());
    assertEquals(LicenseServerStandIn.REFUSAL, server.getStatusMessage());
  }

  @Test
  void licenseStatusIsRefused() {
    LicenseServer server = standInClient();
    LicenseException refusal = assertThrows(LicenseException.class, server::fetchLicenseStatus);
    assertTrue(refusal.getMessage().startsWith(LicenseServerStandIn.REFUSAL));
  }

  @Test
  void noLeaseFromPrimaryOrStoredFailover() throws IOException {
    OfflineLeaseStorage.saveFailoverUrl(answering(200, "{\"resultCode\":\"NO_SEATS\"}"));
    // The stored failover is asked exactly once, at /jrebel/leases, and its NO_SEATS answer still
    // yields null.
    assertNull(standInClient().acquireLease(-1));
    assertEquals(List.of("/jrebel/leases"), asked);
  }

  @Test
  void seatAndLeaseUpdateAreRefused() {
    LicenseServer server = standInClient();
    // The server held in standIn refuses all three, so each returns null or false instead of
    // throwing.
    assertNull(server.acquireLease(3));
    assertFalse(server.reserveSeat());
    assertFalse(server.updateLease(lease()));
  }

  @Test
  void statisticsAreAccepted() {
    assertTrue(standInClient().submitStatistics(new StatisticsCollector.RedeployStatisticsEvent(146), false));
  }

  @Test
  void noFailoverConfiguredCountsAsAnswered() {
    // cleanUp has cleared any failover URL, so there is nothing to fetch, and that counts as
    // success.
    assertTrue(standInClient().fetchFallback());
  }

  @Test
  void unknownLeaseIsNotDeleted() {
    assertFalse(standInClient().deleteLease(lease()));
  }

  @Test
  void pendingActivationStatus() {
    // 12 is the same status that a REBEL_CLIENT_PENDING answer produces in
    // failoverIsAskedAfterRefusedPrimary.
    assertEquals(12, standInClient().getPendingStatus());
  }

  @Test
  void serverUrlWithoutHostOrWithTrailingSlash() {
    // Without a scheme the URL is not taken as a server URL.
    assertFalse(client("localhost:8080/token").hasServerUrl());
    // Example: ".../ls/my-token/" drops the trailing slash, takes "my-token" as the token and
    // leaves ".../ls" as the root URL.
    LicenseServer server = client("http://localhost:" + standIn.port() + "/ls/my-token/");
    assertEquals("http://localhost:" + standIn.port() + "/ls", server.getServerRootUrl());
    assertTrue(server.toString().contains("token=my-token"));
  }

  @Test
  void httpErrorStatusFails() throws IOException {
    // A 500 with an empty body fails with a message that carries the HTTP status.
    LicenseServer server = client(answering(500, "") + "/token");
    assertEquals("License server connection failed. HTTP error 500",
        assertThrows(LicenseException.class, server::validate).getMessage());
  }

  @Test
  void requestsCarryTheBuildsVersion() throws IOException {
    assertThrows(LicenseException.class, client(answering(500, "") + "/token")::validate);
    // If the build does not set build.version, the expected text becomes "rebelVersion=null"; the
    // posted body is passed as the failure message.
    assertTrue(sent.get(0).contains("rebelVersion=" + System.getProperty("build.version")), sent.get(0));
  }

  @Test
  void knownActivationStatusIsThrownWithItsNumber() throws IOException {
    LicenseServer server = client(answering(200, "{\"resultCode\":\"REBEL_CLIENT_TIMED_OUT\"}") + "/token");
    // A REBEL_CLIENT_TIMED_OUT result surfaces as an ActivationException with status 14.
    assertEquals(14, assertThrows(Licensing.ActivationException.class, server::fetchLicenseStatus).getStatus());
  }

  @Test
  void unsupportedProtocolVersionFails() throws IOException {
    LicenseServer server = client(answering(200, "{\"resultCode\":\"SUCCESS\",\"protocolVersion\":\"0.9\"}") + "/token");
    // Protocol version 0.9 is rejected as too old.
    assertEquals("License Server 3 or newer required.", assertThrows(LicenseException.class, server::validate).getMessage());
  }

  @Test
  void unreachableServerFails() throws IOException {
    String url = answering(200, "");
    // Stopping the server leaves its URL pointing at a closed port, so the connection fails and
    // its HttpHostConnectException becomes the cause.
    answering.get(0).stop(0);
    LicenseServer server = client(url + "/token");
    assertInstanceOf(HttpHostConnectException.class, assertThrows(LicenseException.class, server::validate).getCause());
    // The pending status still reads 12 after a failed connection.
    assertEquals(12, server.getPendingStatus());
  }

  @Test
  void failoverIsAskedAfterRefusedPrimary() throws IOException {
    OfflineLeaseStorage.saveFailoverUrl(answering(200, "{\"resultCode\":\"REBEL_CLIENT_PENDING\"}"));
    // The primary refuses, then the failover is asked once, at /jrebel/validate-connection, and
    // its pending answer is thrown as an ActivationException with status 12.
    assertEquals(12, assertThrows(Licensing.ActivationException.class, standInClient()::validate).getStatus());
    assertEquals(List.of("/jrebel/validate-connection"), asked);
  }
}
