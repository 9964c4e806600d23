package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The library's way to the client that embeds it: its logs and its settings. An IDE hands in its
 * own settings with {@link #setClientSettings}; until then the base settings apply.
 */
public final class JRebelClientAdapter {
  private static final JRebelClientAdapter INSTANCE = new JRebelClientAdapter();

  private volatile JRebelClientSettings clientSettings = new JRebelClientSettings();

  private JRebelClientAdapter() {
  }

  public static JRebelClientAdapter getInstance() {
    return INSTANCE;
  }

  public Log getLogger(Class<?> type) {
    return new Log(type);
  }

  public JRebelClientSettings getClientSettings() {
    return clientSettings;
  }

  public void setClientSettings(JRebelClientSettings clientSettings) {
    this.clientSettings = clientSettings;
  }
}
