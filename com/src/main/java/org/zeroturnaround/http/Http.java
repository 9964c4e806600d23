/*
 * Sends a Request through one Apache HttpClient and returns its status and body text as a
 * Response. Each call sets that Request's timeout before sending. A POST puts the parameters in a
 * UTF-8 form body; a GET or DELETE puts them in the URL. URL errors reach callers as IOException.
 */
package org.zeroturnaround.http;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;

/**
 * Sends requests with Apache HttpClient. A POST carries the parameters as a form; a GET or
 * DELETE in its URL. A refused connection throws HttpHostConnectException.
 */
public class Http {
  private final CloseableHttpClient client;

  public Http(ProxySettings proxy) {
    // With automatic retries off, a failed request is not sent again by HttpClient; the caller
    // sees the failure.
    HttpClientBuilder builder = HttpClientBuilder.create().disableAutomaticRetries();
    if (proxy != null) {
      // The proxy is given only by host and port, so no scheme or credentials are set.
      builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
    }
    client = builder.build();
  }

  public Response post(Request request) throws IOException {
    HttpPost post = new HttpPost(request.url);
    post.setEntity(new UrlEncodedFormEntity(request.params, StandardCharsets.UTF_8));
    return execute(post, request);
  }

  public Response get(Request request) throws IOException {
    return execute(new HttpGet(withParams(request)), request);
  }

  public Response delete(Request request) throws IOException {
    return execute(new HttpDelete(withParams(request)), request);
  }

  /**
   * MalformedURLException and UnsupportedEncodingException from urlWithParams are already
   * IOExceptions; only URISyntaxException needs wrapping.
   */
  private static java.net.URI withParams(Request request) throws IOException {
    try {
      return request.urlWithParams().toURI();
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  private Response execute(HttpRequestBase method, Request request) throws IOException {
    // A Request whose timeout was never set keeps 0, which HttpClient treats as no timeout.
    method.setConfig(RequestConfig.custom()
        .setConnectTimeout(request.timeoutMillis)
        .setSocketTimeout(request.timeoutMillis)
        .build());
    // The body is read inside the try, because closing the response releases its content.
    try (CloseableHttpResponse response = client.execute(method)) {
      // A response without an entity, such as an empty 204 answer, gives a null body.
      String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
      return new Response(response.getStatusLine().getStatusCode(), body);
    }
  }
}
