package com.talnolio.javarebel;

final class ErrorMessages {

  private ErrorMessages() {
  }

  /**
   * The kind and text of a failure, with its cause's when it has one.
   */
  static String describe(Exception e) {
    String text = e.getClass().getSimpleName() + ": " + e.getMessage();
    Throwable cause = e.getCause();
    return cause != null ? text + " (" + cause.getClass().getSimpleName() + ": " + cause.getMessage() + ")" : text;
  }
}
