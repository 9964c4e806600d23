/*
 * A status code and a body text; Http leaves the body null when there is no content.
 */
package org.zeroturnaround.http;

public class Response {
  public final int statusCode;
  public final String body;

  public Response(int statusCode, String body) {
    this.statusCode = statusCode;
    this.body = body;
  }
}
