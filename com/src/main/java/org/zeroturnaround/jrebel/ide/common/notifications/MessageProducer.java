package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Makes a notification's text when it is shown.
 */
public interface MessageProducer {
  String getMessage(Notification notification);
}
