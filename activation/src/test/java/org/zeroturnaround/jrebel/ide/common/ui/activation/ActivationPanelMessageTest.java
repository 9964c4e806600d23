/*
 * Checks which text and kind ActivationPanelMessage shows for combinations of the loading flag, an
 * error text and an activation state.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.StatusMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage.Type;

class ActivationPanelMessageTest {

  private static ActivationPanelMessage message(boolean loading, String error, int activation, String activationText) {
    // An activation number of 0 or less stands for no activation status, so hasActivationStatus is
    // false.
    ActivationStatus status = activation > 0 ? new ActivationStatus(new Licensing.ActivationException(activation, null, activationText)) : null;
    // A null error gives no StatusMessage, so hasError is false.
    return new ActivationPanelMessage(new LicensingStatus(loading, error != null ? new StatusMessage(error) : null, status));
  }

  private static void assertShown(String text, Type type, ActivationPanelMessage message) {
    assertEquals(text, message.getText());
    assertEquals(type, message.getType());
  }

  @Test
  void eachStatusGivesItsTextAndKind() {
    // While loading, the expected text is the error text, even with a pending activation.
    assertShown("Checking the license", Type.IN_PROGRESS, message(true, "Checking the license", 12, "pending"));
    // Once loading ends, a pending activation's text comes before the error text.
    assertShown("pending", Type.IN_PROGRESS, message(false, "an error", 12, "pending"));
    assertShown("timed out", Type.IN_PROGRESS, message(false, null, 14, "timed out"));
    assertShown("confirmed", Type.SUCCESS, message(false, null, 13, "confirmed"));
    assertShown("e-mail failed", Type.ERROR, message(false, "an error", 15, "e-mail failed"));
    // The expected text is the one Messages gives for an error containing "License server
    // connection failed".
    assertShown("Could not connect to the license server. Check the license server URL.", Type.ERROR,
        message(false, "License server connection failed. HTTP error 500", 15, "Invalid input"));
    // An error that no mapping matches leaves the activation text shown.
    assertShown("Invalid input", Type.ERROR, message(false, "Something else went wrong", 15, "Invalid input"));
    assertShown("Invalid input", Type.ERROR, message(false, null, 15, "Invalid input"));
    // With no activation status, the error text is shown as an error.
    assertShown("License expired", Type.ERROR, message(false, "License expired", 0, null));
    // With no error and no activation status, the valid-license text is shown.
    assertShown("Your license is valid", Type.SUCCESS, message(false, null, 0, null));
  }
}
