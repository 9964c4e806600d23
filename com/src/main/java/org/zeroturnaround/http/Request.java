/*
 * Collects a URL, its parameters in the order added, and a timeout. Http reads the package fields
 * to send the request.
 */
package org.zeroturnaround.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An HTTP request: a URL, its parameters and a timeout.
 */
public class Request {
  public final String url;
  /**
   * Duplicate names are kept, and each is sent.
   */
  final List<NameValuePair> params = new ArrayList<>();
  int timeoutMillis;

  public Request(String url) {
    this.url = url;
  }

  /**
   * Applies to connecting and to waiting for the answer.
   */
  public void setTimeout(int millis) {
    this.timeoutMillis = millis;
  }

  public void param(String name, String value) {
    params.add(new BasicNameValuePair(name, value));
  }

  public URL urlWithParams() throws MalformedURLException, UnsupportedEncodingException {
    StringBuilder result = new StringBuilder(url);
    String separator = url.contains("?") ? "&" : "?";
    for (NameValuePair param : params) {
      result.append(separator).append(URLEncoder.encode(param.getName(), "UTF-8"))
          .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
      separator = "&";
    }
    return new URL(result.toString());
  }
}
