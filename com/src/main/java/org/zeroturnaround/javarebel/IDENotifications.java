package org.zeroturnaround.javarebel;

/**
 * Tells the user something through the IDE.
 */
public interface IDENotifications {

  enum IDENotificationLevel {
    INFO, WARNING, ERROR
  }

  enum IDENotificationType {
    LICENSE_SERVER
  }

  void notify(String title, String message, IDENotificationLevel level, IDENotificationType type);
}
