/*
 * Turns a licensing status into a displayable message, pairing HTML text with an ERROR,
 * IN_PROGRESS or SUCCESS kind. The kind is chosen by checking the loading state first, then the
 * activation status, then any error, and otherwise reporting a valid license.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {

    private final String text;
    private final Type type;

    public ActivationPanelMessage(String text, Type type) {
        this.text = text;
        this.type = type;
    }

    public ActivationPanelMessage(LicensingStatus status) {

        String text;
        Type type;
        // While loading, the status's error-message HTML serves as the progress text.
        if (status.isLoading()) {
            text = status.errorMessage.getHtml();
            type = Type.IN_PROGRESS;
        } else if (status.hasActivationStatus()) {
            ActivationStatus activationStatus = status.getActivationStatus();
            text = activationStatus.getMessage().getHtml();
            // A timed-out activation is shown as still in progress rather than as an error.
            if (activationStatus.isPending() || activationStatus.isTimeout()) {
                type = Type.IN_PROGRESS;
            } else if (activationStatus.isConfirmed()) {
                type = Type.SUCCESS;
            } else {
                type = Type.ERROR;
                // Replace the generic message with the mapped error text when one is available
                if (text.equals("Invalid input") && status.hasError()) {
                    String errMsg = status.errorMessage.getHtml();
                    // The field callback does nothing, so only the returned string matters.
                    String mappedMessage = Messages.processMessage(errMsg, field -> {});
                    // If the mapped string equals the raw error, the generic text is kept.
                    if (!mappedMessage.equals(errMsg)) {
                        text = mappedMessage;
                    }
                }
            }
        } else if (status.hasError()) {
            text = status.errorMessage.getHtml();
            type = Type.ERROR;
        } else {
            text = "Your license is valid";
            type = Type.SUCCESS;
        }
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        ERROR, IN_PROGRESS, SUCCESS
    }
}
