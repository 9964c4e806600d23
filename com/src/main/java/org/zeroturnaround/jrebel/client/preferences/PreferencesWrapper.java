/*
 * Hands out typed preference objects backed by the file-based store in the preferred metadata
 * directory. The single instance holds no state, and each getter looks up the store again through
 * preferences().
 */
package org.zeroturnaround.jrebel.client.preferences;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.javarebel.preferences.FilePreferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;

/**
 * The client's preferences, kept in the preferred metadata directory.
 */
public final class PreferencesWrapper {
  private static final PreferencesWrapper INSTANCE = new PreferencesWrapper();

  private PreferencesWrapper() {
  }

  public static PreferencesWrapper getInstance() {
    return INSTANCE;
  }

  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(preferences(), key, defaultValue);
  }

  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(preferences(), key, defaultValue);
  }

  private static FilePreferences preferences() {
    // Resolved on every call rather than kept in a field, so each preference object gets whatever
    // store the factory returns for the directory at that moment.
    return PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir());
  }
}
