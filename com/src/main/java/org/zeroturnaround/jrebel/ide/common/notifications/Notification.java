/*
 * Describes one user notification and times it for a queue of Delayed elements. Builder gathers
 * the settings, and show() creates the Notification and hands it to its UserNotifications context
 * through addNotification. The due time is set at construction to the current time plus the delay,
 * and getDelay and compareTo both measure from that moment, so such a queue orders notifications
 * by how soon they fall due. restoreDelayTime moves the due time one full delay past the current
 * moment. The text is made only when asked for, by the notification's own producer or the
 * context's default one.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A notification waiting in a {@link UserNotifications} queue until its delay expires.
 */
public class Notification implements Delayed {
  /**
   * Random for each instance, so two notifications with identical settings still have distinct
   * ids; findNotificationForUID in the tests looks a notification up by this value.
   */
  private final String uid = UUID.randomUUID().toString();
  private final UserNotifications context;
  private final Repeat repeat;
  private final Area area;
  private final Level level;
  private final long delayMillis;
  private final MessageProducer messageProducer;
  private final NotificationCondition condition;
  private final List<UserNotificationEventListener> stateListeners;
  /**
   * Volatile because restoreDelayTime writes it and getDelay reads it, possibly on different
   * threads.
   */
  private volatile long dueAtMillis;

  private Notification(Builder builder) {
    context = builder.context;
    repeat = builder.repeat;
    area = builder.area;
    level = builder.level;
    delayMillis = builder.delayMillis;
    messageProducer = builder.messageProducer;
    condition = builder.condition;
    // The copy keeps later listener() calls on the same Builder from reaching this notification,
    // and a CopyOnWriteArrayList can be iterated while items are added through getStateListeners.
    stateListeners = new CopyOnWriteArrayList<>(builder.stateListeners);
    // Must come after delayMillis is assigned; before that the final field still reads 0, which
    // would make the notification due at once.
    restoreDelayTime();
  }

  public static Builder makeBuilder(UserNotifications context, Repeat repeat, Area area, Level level) {
    return new Builder(context, repeat, area, level);
  }

  public String getUID() {
    return uid;
  }

  public UserNotifications getContext() {
    return context;
  }

  public Repeat getRepeat() {
    return repeat;
  }

  public Area getArea() {
    return area;
  }

  public Level getLevel() {
    return level;
  }

  public NotificationCondition getCondition() {
    return condition;
  }

  public List<UserNotificationEventListener> getStateListeners() {
    return stateListeners;
  }

  /**
   * @param useDefaultProducer whether a notification without a message of its own takes the
   *     text of its queue's default message producer
   * @return the text, or null when there is none
   */
  public String getMessage(boolean useDefaultProducer) {
    MessageProducer producer = messageProducer;
    // The context's default applies only when the notification has no producer of its own and the
    // caller asks for it, so getMessage(false) on such a notification returns null.
    if (producer == null && useDefaultProducer) {
      producer = context.getDefaultMessageProducer();
    }
    return producer != null ? producer.getMessage(this) : null;
  }

  /**
   * Makes the notification due again one full delay from now.
   */
  public void restoreDelayTime() {
    dueAtMillis = System.currentTimeMillis() + delayMillis;
  }

  @Override
  public long getDelay(TimeUnit unit) {
    // Example: with a delay of 200 created at 1000 ms, the notification is due at 1200; at 1150
    // this returns 50, and after 1200 it turns negative, meaning expired.
    return unit.convert(dueAtMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(Delayed other) {
    // Long.compare avoids the overflow that subtracting two delays could cause; the notification
    // that falls due sooner sorts first.
    return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
  }

  public static final class Builder {
    private final UserNotifications context;
    private final Repeat repeat;
    private final Area area;
    private final Level level;
    private long delayMillis;
    private MessageProducer messageProducer;
    private NotificationCondition condition;
    private final List<UserNotificationEventListener> stateListeners = new ArrayList<>();

    private Builder(UserNotifications context, Repeat repeat, Area area, Level level) {
      this.context = context;
      this.repeat = repeat;
      this.area = area;
      this.level = level;
    }

    public Builder message(String text) {
      // The text is captured once and the producer ignores the notification it is given; a later
      // messageProducer call replaces it, since both write the same field.
      return messageProducer(notification -> text);
    }

    public Builder messageProducer(MessageProducer producer) {
      this.messageProducer = producer;
      return this;
    }

    /**
     * How long the notification waits before it is shown, and again between showings when it
     * recurs.
     */
    public Builder delay(long millis) {
      // Left at 0 when never called, which makes the notification due as soon as it is created.
      this.delayMillis = millis;
      return this;
    }

    public Builder condition(NotificationCondition condition) {
      this.condition = condition;
      return this;
    }

    public Builder listener(UserNotificationEventListener listener) {
      // Adding the same listener twice keeps both entries.
      stateListeners.add(listener);
      return this;
    }

    /**
     * Builds the notification and queues it.
     */
    public Notification show() {
      Notification notification = new Notification(this);
      // Queued straight away; the returned object is the queued one, so its UID finds it in the
      // context.
      context.addNotification(notification);
      return notification;
    }
  }
}
