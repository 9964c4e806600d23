package org.zeroturnaround.jrebel.client.hostenv;

import java.net.URI;

import org.apache.hc.core5.http.HttpHost;

public interface ProxyProvider {
  /**
   * @return the proxy to reach the URI through, or null for a direct connection
   */
  HttpHost getProxyFor(URI uri);
}
