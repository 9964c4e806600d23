package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * What the license client keeps between runs, in the preferences of the metadata directory.
 */
final class OfflineLeaseStorage {
  private static final String FAILOVER_URL_KEY = "license-server.failover-url";

  private OfflineLeaseStorage() {
  }

  static String loadFailoverUrl() {
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).get(FAILOVER_URL_KEY);
  }

  static void saveFailoverUrl(String url) {
    PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir()).put(FAILOVER_URL_KEY, url);
  }
}
