/*
 * Sorts a license server's activation answer, given as an ActivationException, by its state number
 * and keeps its text as a StatusMessage.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;

/**
 * Where this client's activation stands, as the license server answered it.
 */
public class ActivationStatus {
  /**
   * These match ActivationException's states 12, 13 and 14; any other number, such as 15, answers
   * false to all three checks.
   */
  private static final int PENDING = 12;
  private static final int CONFIRMED = 13;
  private static final int TIMED_OUT = 14;

  private final int status;
  private final StatusMessage message;

  public ActivationStatus(Licensing.ActivationException answer) {
    this.status = answer.getStatus();
    this.message = new StatusMessage(answer.getMessage());
  }

  public StatusMessage getMessage() {
    return message;
  }

  public boolean isPending() {
    return status == PENDING;
  }

  public boolean isTimeout() {
    return status == TIMED_OUT;
  }

  public boolean isConfirmed() {
    return status == CONFIRMED;
  }
}
