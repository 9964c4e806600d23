/*
 * Gives out one shared IDENotifications that joins the title and message with a newline. It shows
 * each notice once in the IDE through UserNotifications, and Level.valueOf is given the name of
 * the notification level.
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

public final class IDENotificationsFactory {
  /** Hands each notice on to the IDE's notification queue, to be shown once. */
  private static final IDENotifications INSTANCE = (title, message, level, type) ->
      UserNotifications.getInstance()
          .startNotification(Repeat.ONCE, Area.IDE, Level.valueOf(level.name()))
          .message(title + "\n" + message)
          .show();

  private IDENotificationsFactory() {
  }

  /**
   * Every call returns the same instance.
   */
  public static IDENotifications getInstance() {
    return INSTANCE;
  }
}
