/*
 * Unchecked exception for remoting failures, tagged with an ErrorCode so callers can tell an I/O
 * failure from a failed connection.
 */
package com.talnolio.jrebel.remoting;

public class RemotingException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    /** Reading, writing, encoding or decoding failed. */
    IO_EXCEPTION,
    /** The remote server could not be reached. */
    CONNECTION_FAILURE
  }

  private final ErrorCode errorCode;

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    // The message is the code plus the cause's message; with a null cause it reads, for example,
    // "IO_EXCEPTION: null".
    super(errorCode + ": " + (cause != null ? cause.getMessage() : null), cause);
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
