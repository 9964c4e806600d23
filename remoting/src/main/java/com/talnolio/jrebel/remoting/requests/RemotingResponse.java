package com.talnolio.jrebel.remoting.requests;

import com.talnolio.jrebel.remoting.net.PasswordBasedSecurityHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * A remote server's answer: its status, headers and body. With a security helper, the headers
 * that the server sent encrypted in x-rebel-headers are decrypted and added. Header names are
 * looked up without regard to case.
 */
public class RemotingResponse {
  private final int status;
  private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final byte[] body;

  public RemotingResponse(ClassicHttpResponse response, PasswordBasedSecurityHelper securityHelper) throws IOException {
    status = response.getCode();
    for (Header header : response.getHeaders()) {
      headers.put(header.getName(), header.getValue());
    }
    String encrypted = headers.get("x-rebel-headers");
    if (securityHelper != null && encrypted != null) {
      headers.putAll(securityHelper.decryptHeaders(encrypted));
    }
    body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
  }

  public int getStatus() {
    return status;
  }

  public String getHeader(String name) {
    return headers.get(name);
  }

  public Map<String, String> getHeaders() {
    return Collections.unmodifiableMap(headers);
  }

  public byte[] getBody() {
    return body;
  }
}
