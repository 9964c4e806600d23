package com.talnolio.jrebel.remoting;

import java.net.URI;

/**
 * A remote server: its URL and, when it uses server authentication, its password.
 */
public class RemoteServerConfiguration {
  private final URI url;
  private final String serverAuthenticationPassword;

  /**
   * @param serverAuthenticationPassword null when the server uses no authentication
   */
  public RemoteServerConfiguration(URI url, String serverAuthenticationPassword) {
    this.url = url;
    this.serverAuthenticationPassword = serverAuthenticationPassword;
  }

  public URI getUrl() {
    return url;
  }

  public boolean isUseServerAuthentication() {
    return serverAuthenticationPassword != null;
  }

  public String getServerAuthenticationPassword() {
    return serverAuthenticationPassword;
  }
}
