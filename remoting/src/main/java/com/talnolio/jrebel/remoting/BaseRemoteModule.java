package com.talnolio.jrebel.remoting;

import java.util.Map;

/**
 * A project that is synchronised to a remote server.
 */
public class BaseRemoteModule {
  private final String name;
  private final Conf conf;
  private final String sessionId;
  private final Map<String, String> additionalHeaders;

  /**
   * @param additionalHeaders headers that go with each transaction's begin, or null
   */
  public BaseRemoteModule(String name, String remoteId, String sessionId, Map<String, String> additionalHeaders) {
    this.name = name;
    this.conf = new Conf(remoteId);
    this.sessionId = sessionId;
    this.additionalHeaders = additionalHeaders;
  }

  public String getName() {
    return name;
  }

  public Conf getConf() {
    return conf;
  }

  public String getSessionId() {
    return sessionId;
  }

  public Map<String, String> getAdditionalHeaders() {
    return additionalHeaders;
  }

  public static class Conf {
    private final String remoteId;

    Conf(String remoteId) {
      this.remoteId = remoteId;
    }

    /**
     * The id under which the remote server knows the project, or null.
     */
    public String getRemoteId() {
      return remoteId;
    }
  }
}
