package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import java.util.UUID;

import org.zeroturnaround.javarebel.preferences.FilePreferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * What identifies this installation to a license server.
 */
final class ClientSecrets {
  private static final String GUID_KEY = "installation-guid";
  private static String guid;

  private ClientSecrets() {
  }

  /**
   * The installation GUID, made on first use and kept in the preferences.
   */
  static synchronized String getGuid() {
    if (guid == null) {
      FilePreferences preferences = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
      guid = preferences.get(GUID_KEY);
      if (guid == null) {
        guid = UUID.randomUUID().toString();
        preferences.put(GUID_KEY, guid);
      }
    }
    return guid;
  }
}
