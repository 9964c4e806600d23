/*
 * Sends POST requests to one remote server URL through a single Apache HttpClient built in the
 * constructor. The client's proxy comes from the client settings' proxy provider for that URL.
 * Each request copies the given headers and an optional body, and the response body is buffered in
 * memory before the handler returns. close shuts the shared client down.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.IOException;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.io.CloseMode;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Posts to the remote server, through the proxy that the client settings give for its URL.
 */
public class HttpClientHelper {
  private final RemoteServerConfiguration remoteServer;
  private final CloseableHttpClient client;

  public HttpClientHelper(RemoteServerConfiguration remoteServer) {
    this.remoteServer = remoteServer;
    // Automatic retries are off, so the client never resends a failed request on its own.
    client = HttpClients.custom()
        .setProxy(JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider().getProxyFor(remoteServer.getUrl()))
        .disableAutomaticRetries()
        .build();
  }

  /**
   * The answer comes back with its body read, so the connection is free again.
   */
  public ClassicHttpResponse makePostRequest(Map<String, String> headers, byte[] body) throws IOException {
    HttpPost post = new HttpPost(remoteServer.getUrl());
    headers.forEach(post::addHeader);
    if (body != null) {
      // A null content type leaves the entity without one, so the entity adds no Content-Type
      // header.
      post.setEntity(new ByteArrayEntity(body, null));
    }
    return client.execute(post, response -> {
      HttpEntity entity = response.getEntity();
      if (entity != null) {
        // The body must be read inside the handler, because the connection is released once the
        // handler returns; the byte-array copy keeps it readable afterwards.
        response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(entity), null));
      }
      return response;
    });
  }

  public void close() {
    client.close(CloseMode.GRACEFUL);
  }
}
