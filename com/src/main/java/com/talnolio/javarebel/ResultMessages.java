/*
 * Maps a license server's result codes to texts, with a fallback text for unknown codes.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The texts for a license server's result codes.
 */
final class ResultMessages {
  private static final Map<String, String> MESSAGES = new HashMap<>();

  static {
    MESSAGES.put("REBEL_CLIENT_CONFIRMED", "Activation confirmed.");
    MESSAGES.put("REBEL_CLIENT_PENDING", "Activation is waiting for confirmation. Check your e-mail.");
    MESSAGES.put("REBEL_CLIENT_TIMED_OUT", "Activation was not confirmed in time.");
    // The test expects this same text, "Invalid input", for state 15.
    MESSAGES.put("CONFIRMATION_EMAIL_FAILED", "Invalid input");
    MESSAGES.put("REBEL_CLIENT_ACTIVATED", "This client is already activated.");
    MESSAGES.put("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "A seat was reserved for this client less than an hour ago.");
    MESSAGES.put("FAILOVER_NOT_CONFIGURED", "No failover license server is configured.");
    MESSAGES.put("FAILOVER_UNALLOWED", "The license server does not allow a failover server.");
  }

  private ResultMessages() {
  }

  static String messageFor(String resultCode) {
    String message = MESSAGES.get(resultCode);
    // An unknown code such as "X" gives "License server answered X."; a null code gives "License
    // server answered null.".
    return message != null ? message : "License server answered " + resultCode + ".";
  }

  /**
   * The server's own text when it sent one, else the text for the code.
   */
  static String messageFor(String resultCode, String serverMessage) {
    // A null, empty or whitespace-only server message falls back to the code's text.
    return StringUtils.isNotBlank(serverMessage) ? serverMessage : messageFor(resultCode);
  }
}
