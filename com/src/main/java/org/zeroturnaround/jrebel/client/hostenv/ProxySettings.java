package org.zeroturnaround.jrebel.client.hostenv;

/**
 * The HTTP proxy to reach a URL through.
 */
public class ProxySettings {
  private final String host;
  private final int port;

  public ProxySettings(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
