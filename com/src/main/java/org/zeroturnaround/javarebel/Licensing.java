package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.LicenseException;

public final class Licensing {

  private Licensing() {
  }

  /**
   * A license server's answer about this client's activation, with the number of its state:
   * 12 pending, 13 confirmed, 14 timed out, 15 confirmation e-mail failed, 16 activated, 22 a
   * seat reserved less than an hour ago.
   */
  public static class ActivationException extends LicenseException {
    private static final long serialVersionUID = 1L;
    private final int status;

    public ActivationException(int status, Throwable cause, String message) {
      super(message, cause);
      this.status = status;
    }

    public int getStatus() {
      return status;
    }
  }
}
