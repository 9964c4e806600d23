/*
 * Holds client settings that the rest of the client reads, with fixed default answers from the
 * instance getters: no property, the legacy core type, an empty core version, no proxy and no
 * product. The static methods store the first-install time and the EULA flag through
 * PreferencesWrapper preferences, so those values persist beyond this object. getProxyProvider
 * wraps getProxySettings in a lambda that turns each URI into an HttpHost. Whether notifications
 * are enabled is fixed once, when the class loads.
 */
package org.zeroturnaround.jrebel.client.spi;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.CoreType;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.hc.core5.http.HttpHost;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.hostenv.ProxyProvider;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

public class JRebelClientSettings {

  public static final String PROPERTY_REBEL_ENV_IDE = "rebel.env.ide";
  public static final String PROPERTY_REBEL_ENV_IDE_PRODUCT = "rebel.env.ide.product";
  public static final String PROPERTY_REBEL_ENV_IDE_VERSION = "rebel.env.ide.version";
  public static final String PROPERTY_REBEL_VERSION = "rebel.version";
  public static final String PROPERTY_REBEL_ENV_IDE_PLUGIN_VERSION = "rebel.env.ide.plugin.version";
  private static final String PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
  private static final String PROPERTY_REBEL_ACTIVATION_EULA_AGREED = "rebel.activation.eula.agreed";

  public enum Product {
    ECLIPSE, INTELLIJ, NETBEANS, JDEVELOPER
  }

  /**
   * Read once when the class loads, so changing rebel.ide.disable_notifications later has no
   * effect in this JVM. When the property is absent, notifications stay enabled.
   */
  private static final boolean NOTIFICATIONS_DISABLED =
          RebelConf.getBooleanOrDefault("rebel.ide.disable_notifications", false);

  /**
   * Returns null for every key.
   */
  public String getProperty(String key) {
    return null;
  }

  public CoreType getCoreType() {
    return CoreType.LEGACY;
  }

  public String getCoreVersion() {
    return "";
  }

  /**
   * Follows getCoreVersion, so with the defaults here it is an empty string.
   */
  public String getConfigVersion() {
    return getCoreVersion();
  }

  /**
   * 0 means no timestamp has been stored yet. Only the first call writes the current time, and
   * later calls keep it.
   */
  public static void setFirstInstallTimestamp() {
    Long zero = 0L;
    LongPreference firstInstall =
      PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, zero);
    if (zero.equals(firstInstall.getValue())) {
      firstInstall.setValue(System.currentTimeMillis());
    }
  }

  /**
   * Writes through on every call, so a later call overwrites an earlier agreement.
   */
  public static void setEulaFlag(boolean eulaFlag) {
    PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).setValue(eulaFlag);
  }

  /**
   * Returns false until setEulaFlag has stored a value, because false is the preference default.
   */
  public static boolean getEulaFlag() {
    return PreferencesWrapper.getInstance().getBooleanPref(PROPERTY_REBEL_ACTIVATION_EULA_AGREED, false).getValue();
  }

  /**
   * Returns 0 when setFirstInstallTimestamp has never stored a value.
   */
  public static Long getFirstInstallTimestamp() {
    return PreferencesWrapper.getInstance().getLongPref(PROPERTY_REBEL_FIRST_INSTALL_TIMESTAMP, 0L).getValue();
  }

  @Nullable
  public ProxySettings getProxySettings(@NotNull final URL url) {
    return null;
  }

  /**
   * The proxies of {@link #getProxySettings}, as the HTTP client takes them.
   */
  public ProxyProvider getProxyProvider() {
    return uri -> {
      ProxySettings proxy;
      try {
        // URI.toURL throws IllegalArgumentException for a URI that is not absolute, and
        // MalformedURLException when the scheme has no URL handler. Either case is treated as
        // having no proxy.
        proxy = getProxySettings(uri.toURL());
      } catch (MalformedURLException | IllegalArgumentException e) {
        proxy = null;
      }
      // Yields null when no proxy is set. With the default getProxySettings, this is every URI.
      return proxy != null ? new HttpHost(proxy.getHost(), proxy.getPort()) : null;
    };
  }

  @Nullable
  public Product getProduct() {
    return null;
  }

  public boolean isNotificationsEnabled() {
    return !NOTIFICATIONS_DISABLED;
  }
}
