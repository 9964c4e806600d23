/*
 * Delivers user notifications through one shared instance that queues them by delay and hands them
 * to registered renderers on a background daemon thread. addNotification puts a notification into
 * a DelayQueue, fires PLACED_TO_QUEUE to its state listeners and starts the thread on first use.
 * The thread takes each notification once its delay has expired. A taken notification is held back
 * while no renderer is registered and dropped if its condition rejects it; otherwise it is
 * rendered, reported as SHOWN and scanned for promotion links, which are recorded as shown in
 * preferences. Recurring or held-back notifications go back through addNotification, and the rest
 * fire REMOVED.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;
import org.zeroturnaround.jrebel.ide.common.utils.HtmlUtils;

public class UserNotifications implements Serializable {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(UserNotifications.class);

  /**
   * The JVM creates INSTANCE when getInstance first loads this holder class, so the instance is
   * built lazily and only once without explicit locking.
   */
  private static final class UserNotificationInstanceHolder {
    private static final UserNotifications INSTANCE = new UserNotifications();
  }

  private static final long serialVersionUID = 6422690140096055813L;

  private final transient List<UserNotificationRenderer> notificationRenders = new CopyOnWriteArrayList<UserNotificationRenderer>();
  /**
   * take() blocks until the head notification's delay has expired, so notifications leave in order
   * of remaining delay rather than in insertion order.
   */
  private final transient BlockingQueue<Notification> insideQueue = new DelayQueue<Notification>();

  /**
   * Created in the constructor but not started there; addNotification starts it on first use.
   */
  private final transient Thread insideThread;
  private final transient AtomicReference<MessageProducer> defaultMessageProducer = new AtomicReference<MessageProducer>();

  private final class InsideQueueProcessor implements Runnable {

    private final UserNotifications context;

    private InsideQueueProcessor(UserNotifications context) {
      this.context = context;
    }

    @Override
    public void run() {
      // Exits when the thread is interrupted, either between iterations or while take() is
      // waiting.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          Notification notification = insideQueue.take();
          fireNotificationListeners(notification);
        } catch (InterruptedException ex) {
          break;
        }
      }
    }

    private void fireNotificationListeners(final Notification notification) {
      boolean mustBePlacedBack = false;
      if (notificationRenders.isEmpty()) {
        // no renderers yet: put the taken notification back into the queue to process it later on
        mustBePlacedBack = true;
      } else if (isNotificationValid(notification)) {
        // String.valueOf turns a null message into the text "null", which contains no links.
        processTrackingUrl(String.valueOf(notification.getMessage(true)));
        for (final UserNotificationRenderer l : notificationRenders) {
          try {
            l.renderNotification(context, notification);
          } catch (Exception e) {
            // at least try to notify another listeners
          }
        }
        for (final UserNotificationEventListener nl : notification.getStateListeners()) {
          try {
            nl.onNotificationEvent(NotificationEvent.SHOWN, context, notification);
          } catch (Exception e) {
            // at least try to notify another listeners
          }
        }
        if (notification.getRepeat() == Repeat.RECURRING) {
          mustBePlacedBack = true;
        }
      }
      if (mustBePlacedBack) {
        // Re-adding goes through addNotification, so PLACED_TO_QUEUE fires again. If notifications
        // were disabled in the meantime, the notification is silently dropped and no REMOVED event
        // fires.
        notification.restoreDelayTime();
        addNotification(notification);
      } else {
        for (final UserNotificationEventListener l : notification.getStateListeners()) {
          try {
            l.onNotificationEvent(NotificationEvent.REMOVED, context, notification);
          } catch (Exception e) {
            // at least try to notify another listeners
          }
        }
      }
    }

    private boolean isNotificationValid(final Notification notification) {
      // A notification without a condition is always shown.
      return notification.getCondition() == null ||
          notification.getCondition().isNotificationValid(context, notification);
    }
  }

  public boolean isEmpty() {
    // Also counts notifications whose delay has not yet expired. It does not count one the thread
    // has already taken and is processing.
    return insideQueue.isEmpty();
  }

  private UserNotifications() {
    insideThread = new Thread(new InsideQueueProcessor(this),
        "rebel-" + UserNotifications.class.getSimpleName() + "_queueProcessor");
    insideThread.setDaemon(true);
  }

  public static UserNotifications getInstance() {
    return UserNotificationInstanceHolder.INSTANCE;
  }

  public void setDefaultMessageProducer(MessageProducer producer) {
    defaultMessageProducer.set(producer);
  }

  public MessageProducer getDefaultMessageProducer() {
    return defaultMessageProducer.get();
  }

  public Notification findNotificationForUID(String notificationUID) {
    Assertions.assertNotNull("UID must not be null", notificationUID);
    // Scans a snapshot of the queue and returns the first match, or null if none matches. A
    // notification currently being processed is not in the queue, so it is not found.
    for (final Object n : insideQueue.toArray()) {
      Notification notify = (Notification) n;
      if (notify.getUID().equals(notificationUID))
        return notify;
    }
    return null;
  }

  public Notification.Builder startNotification(final Repeat repeat, final Area area, final Level level) {
    return Notification.makeBuilder(this, repeat, area, level);
  }

  void addNotification(final Notification notification) {
    // When notifications are disabled, the notification is discarded and the processing thread is
    // not started.
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }
    try {
      Assertions.assertNotNull("Notification must not be null", notification);
      Assertions.assertSame("Notification must belong to the instance", this, notification.getContext());
      if (insideQueue.add(notification)) {
        for (final UserNotificationEventListener nl : notification.getStateListeners()) {
          // Unlike the processor thread, this loop does not catch exceptions. A failing listener's
          // exception reaches the caller, but the finally block still runs.
          nl.onNotificationEvent(NotificationEvent.PLACED_TO_QUEUE, this, notification);
        }
      }
    } finally {
      // the queue processor is started lazily with the first notification, by one caller only
      synchronized (insideThread) {
        // Checking for NEW under the lock means start() is called only once, because a second
        // start() would throw IllegalThreadStateException.
        if (insideThread.getState() == Thread.State.NEW) {
          insideThread.start();
        }
      }
    }
  }

  public void reset() {
    // Leaves the processing thread running. Cleared notifications fire no REMOVED event.
    defaultMessageProducer.set(null);
    insideQueue.clear();
    notificationRenders.clear();
  }

  public void addUserNotificationRenderer(UserNotificationRenderer renderer) {
    Assertions.assertNotNull("Listener must not be null", renderer);
    notificationRenders.add(renderer);
  }

  public void removeUserNotificationRenderer(UserNotificationRenderer renderer) {
    notificationRenders.remove(renderer);
  }

  protected static void processTrackingUrl(final String messageText) {
    // Each link is handled separately, so a failure on one link is logged and the remaining links
    // are still processed.
    for (final String link : HtmlUtils.extractAllLinks(messageText)) {
      try {
        String trimmedKey = null;
        // For example, "...?promotion.abc" and "...?a=1&promotion.abc" both give "promotion.abc",
        // and the preference "promotion.abc.shown" is set to true. Everything from the promotion
        // parameter on is kept, including later parameters.
        if (link.contains("?promotion.")) {
          // Uses the first '?' in the link, so the key is everything after the query start.
          trimmedKey = link.substring(link.indexOf('?') + 1);
        } else if (link.contains("&promotion.")) {
          trimmedKey = link.substring(link.indexOf("&promotion.") + 1);
        }
        if (trimmedKey != null) {
          PreferencesWrapper.getInstance().getBooleanPref(trimmedKey + ".shown", false).setValue(true);
        }
      } catch (final Exception ex) {
        log.error(ex);
      }
    }
  }
}
