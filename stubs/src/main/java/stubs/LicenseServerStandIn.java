/*
 * STAND-IN for a license server, for tests and the example only. It answers the paths of the
 * license client on this machine and always refuses: it never issues a lease and never lets a
 * validation, status check, seat reservation or lease update succeed.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class LicenseServerStandIn extends StandInServer {
  /** The text of every refusal. */
  public static final String REFUSAL = "The license-server stand-in refuses every license request.";

  /**
   * Starts serving on the loopback address; port 0 takes a free port.
   */
  public LicenseServerStandIn(int port) throws IOException {
    serve(port);
  }

  @Override
  protected void handle(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    // The raw request target: a path that starts with "//" must not be read as a host.
    String path = exchange.getRequestURI().toString().replaceFirst("\\?.*", "");
    String method = exchange.getRequestMethod();
    if (path.contains("/api/rebel-client/state/")) {
      answer(exchange, 200, result("REBEL_CLIENT_PENDING", "Activation is pending."));
    } else if (path.endsWith("/jrebel/failover")) {
      answer(exchange, 200, result("FAILOVER_NOT_CONFIGURED", "No failover server is configured."));
    } else if (path.endsWith("/jrebel/statistics")) {
      answer(exchange, 200, result("SUCCESS", "Statistics accepted."));
    } else if (path.matches(".*/jrebel/leases/[^/]+") && method.equals("DELETE")) {
      answer(exchange, 404, result("LEASE_NOT_FOUND", "No such lease."));
    } else if (path.matches(".*/jrebel/(validate-connection|license-status|leases|leases-reserve-seat|leases/[^/]+)")) {
      answer(exchange, 200, result("LICENSE_REFUSED", REFUSAL));
    } else {
      answer(exchange, 404, result("NOT_FOUND", "Unknown path."));
    }
  }

  private static String result(String code, String message) {
    return "{\"resultCode\":\"" + code + "\",\"resultMessage\":\"" + message + "\",\"protocolVersion\":\"1.1\"}";
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Usage: LicenseServerStandIn PORT
   */
  public static void main(String[] args) throws IOException {
    LicenseServerStandIn standIn = new LicenseServerStandIn(Integer.parseInt(args[0]));
    System.out.println("License-server stand-in (always refuses) on http://localhost:" + standIn.port() + "/");
  }
}
