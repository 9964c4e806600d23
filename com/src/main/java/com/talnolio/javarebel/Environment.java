package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelProperties;

import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * The license client's settings.
 */
final class Environment {
  /** A user id that the organisation defines, sent to the license server when set. */
  static final String PROPERTY_DEFINED_USER_ID = "rebel.license.defined_user_id";

  private Environment() {
  }

  static String getServerUrl() {
    return RebelConf.getProperty(RebelProperties.PROPERTY_REBEL_LICENSE_SERVER_URL);
  }

  static String getDefinedUserId() {
    return RebelConf.getProperty(PROPERTY_DEFINED_USER_ID);
  }

  /**
   * The proxy that the client settings give for the license server, or null.
   */
  static ProxySettings getHttpSettings() {
    String url = getServerUrl();
    try {
      return url != null ? JRebelClientAdapter.getInstance().getClientSettings().getProxySettings(new URL(url)) : null;
    } catch (MalformedURLException e) {
      return null;
    }
  }
}
