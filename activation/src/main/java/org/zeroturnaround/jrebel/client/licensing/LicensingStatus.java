package org.zeroturnaround.jrebel.client.licensing;

/**
 * The client's licensing state: still loading, or the error and activation status it ended in.
 */
public class LicensingStatus {
  private final boolean loading;
  /** While loading, the text shown meanwhile. Null when there is no error. */
  public final StatusMessage errorMessage;
  private final ActivationStatus activationStatus;

  public LicensingStatus(boolean loading, StatusMessage errorMessage, ActivationStatus activationStatus) {
    this.loading = loading;
    this.errorMessage = errorMessage;
    this.activationStatus = activationStatus;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean hasError() {
    return errorMessage != null;
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }
}
