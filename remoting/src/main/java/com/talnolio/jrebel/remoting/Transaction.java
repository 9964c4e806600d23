package com.talnolio.jrebel.remoting;

/**
 * One round of changes sent to a remote server. Its id is the one that the server gave in its
 * answer to begin.
 */
public class Transaction {
  private final RemoteServerConfiguration remoteServer;
  private final BaseRemoteModule project;
  private final String deploymentId;
  private final boolean validLicense;
  private volatile String id;

  /**
   * @param validLicense the licence state that the creator confirmed; false unless a licence was
   *     confirmed
   */
  public Transaction(RemoteServerConfiguration remoteServer, BaseRemoteModule project, String deploymentId, boolean validLicense) {
    this.remoteServer = remoteServer;
    this.project = project;
    this.deploymentId = deploymentId;
    this.validLicense = validLicense;
  }

  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  public BaseRemoteModule getProject() {
    return project;
  }

  public String getDeploymentId() {
    return deploymentId;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean hasValidLicense() {
    return validLicense;
  }

  public String getLoggingPrefix() {
    return "[" + project.getName() + "] ";
  }
}
