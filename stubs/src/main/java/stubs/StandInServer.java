/*
 * Base of the stand-ins under stubs/: a plain HTTP server on the loopback address of this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class StandInServer implements AutoCloseable {
  private HttpServer server;

  /**
   * Starts serving every path with {@link #handle}; port 0 takes a free port. Called last in a
   * stand-in's constructor, once its fields are set.
   */
  protected final void serve(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  protected abstract void handle(HttpExchange exchange) throws IOException;

  public int port() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  protected static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
