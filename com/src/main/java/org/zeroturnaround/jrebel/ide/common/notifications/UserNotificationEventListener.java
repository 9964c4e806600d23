/*
 * Receives each NotificationEvent for a notification, together with its context.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public interface UserNotificationEventListener {
  void onNotificationEvent(NotificationEvent event, UserNotifications context, Notification notification);
}
