package com.talnolio.javarebel;

import org.zeroturnaround.http.Http;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

final class HttpFactory {

  private HttpFactory() {
  }

  /**
   * @param proxy the proxy to go through, or null for direct connections
   */
  static Http create(ProxySettings proxy) {
    return new Http(proxy);
  }
}
