package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Shows a notification whose delay has expired. The IDE registers its own.
 */
public interface UserNotificationRenderer {
  void renderNotification(UserNotifications context, Notification notification);
}
