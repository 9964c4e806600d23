/*
 * Checks that, with notifications disabled by a system property, show() queues nothing, leaves
 * nothing to find by UID and tells the listener nothing.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class NotificationsDisabledTest {

  // Read once when the client settings load.
  static {
    // A static block puts the property in place before the test method first touches
    // UserNotifications.
    System.setProperty("rebel.ide.disable_notifications", "true");
  }

  @Test
  void disabledNotificationsQueueNothing() {
    AtomicReference<NotificationEvent> told = new AtomicReference<>();
    UserNotifications notifications = UserNotifications.getInstance();
    Notification notification = notifications.startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .message("hidden").delay(60_000).listener((event, context, n) -> told.set(event)).show();
    assertTrue(notifications.isEmpty());
    assertNull(notifications.findNotificationForUID(notification.getUID()));
    assertNull(told.get());
  }
}
