package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Decides, when a notification is due, whether it is still to be shown.
 */
public interface NotificationCondition {
  boolean isNotificationValid(UserNotifications context, Notification notification);
}
