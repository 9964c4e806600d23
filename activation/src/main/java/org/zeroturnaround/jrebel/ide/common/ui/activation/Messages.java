package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.function.Consumer;

/**
 * Turns the licensing code's error texts into what the activation panel shows.
 */
final class Messages {

  /** The input field of the activation panel that a message concerns. */
  enum Field {
    LICENSE_SERVER_URL
  }

  private static final String[][] MAPPINGS = {
      {"License server connection failed", "Could not connect to the license server. Check the license server URL.", "LICENSE_SERVER_URL"},
      {"License Server 3 or newer required", "The license server is too old: License Server 3 or newer is required.", "LICENSE_SERVER_URL"},
  };

  private Messages() {
  }

  /**
   * The panel's text for a licensing error, telling the callback which field it concerns; a text
   * that no mapping matches comes back unchanged.
   */
  static String processMessage(String text, Consumer<Field> fieldCallback) {
    for (String[] mapping : MAPPINGS) {
      if (text.contains(mapping[0])) {
        fieldCallback.accept(Field.valueOf(mapping[2]));
        return mapping[1];
      }
    }
    return text;
  }
}
