/*
 * Drives the shared UserNotifications instance with real delays, and records each rendering and
 * each listener event as a string in one blocking queue, so tests can assert their exact order.
 * reset() runs before each test because the instance is a singleton shared by all of them. The
 * metadata directory is moved to a new temporary directory in a static block, before any
 * preference is read, so the preference and settings checks start from an empty store.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

class UserNotificationsTest {
  private static final Path METADATA;

  static {
    try {
      METADATA = Files.createTempDirectory("rebel-metadata");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Set during class initialisation, ahead of the instance fields and of any test touching
    // preferences.
    System.setProperty("rebel.metadata.path", METADATA.toString());
  }

  private final UserNotifications notifications = UserNotifications.getInstance();
  /** What the renderer and the listener saw, in order. */
  private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
  /**
   * Passing true makes the default message producer's text visible in the rendered line.
   */
  private final UserNotificationRenderer renderer = (context, n) -> seen.add("rendered " + n.getMessage(true));
  private final UserNotificationEventListener listener = (event, context, n) -> seen.add(event.name());

  @BeforeEach
  void reset() {
    notifications.reset();
  }

  private Notification.Builder start(Repeat repeat) {
    // Every notification here carries the recording listener, so its events interleave with
    // renderings in seen.
    return notifications.startNotification(repeat, Area.IDE, Level.INFO).listener(listener);
  }

  private String next() throws InterruptedException {
    // Returns null after five seconds instead of blocking, so a missing event fails the assertion
    // rather than hanging the test.
    return seen.poll(5, TimeUnit.SECONDS);
  }

  @Test
  void queuedNotificationIsRenderedAfterItsDelay() throws Exception {
    notifications.addUserNotificationRenderer(renderer);
    long queued = System.currentTimeMillis();
    start(Repeat.ONCE).message("hello").delay(200).show();
    assertEquals("PLACED_TO_QUEUE", next());
    assertEquals("rendered hello", next());
    // Checks the rendering came no earlier than the delay; the 10 ms slack covers the granularity
    // of currentTimeMillis.
    assertTrue(System.currentTimeMillis() - queued >= 190);
    // A ONCE notification reports SHOWN after its rendering, then REMOVED, and leaves the queue
    // empty.
    assertEquals(List.of("SHOWN", "REMOVED"), List.of(next(), next()));
    assertTrue(notifications.isEmpty());
  }

  @Test
  void recurringNotificationGoesBackUntilItsConditionFails() throws Exception {
    notifications.addUserNotificationRenderer(renderer);
    AtomicInteger showings = new AtomicInteger();
    // The counter makes the condition true on checks 1 and 2 and false on check 3, so there are
    // two renderings, then a third queuing that ends in REMOVED without a rendering.
    start(Repeat.RECURRING).message("again").delay(50).condition((context, n) -> showings.incrementAndGet() <= 2).show();
    assertEquals(List.of("PLACED_TO_QUEUE", "rendered again", "SHOWN", "PLACED_TO_QUEUE", "rendered again", "SHOWN",
        "PLACED_TO_QUEUE", "REMOVED"), List.of(next(), next(), next(), next(), next(), next(), next(), next()));
  }

  @Test
  void withoutRendererTheNotificationWaits() throws Exception {
    start(Repeat.ONCE).message("later").delay(50).show();
    assertEquals("PLACED_TO_QUEUE", next());
    // With no renderer registered, the due notification is queued again instead of shown, so a
    // second PLACED_TO_QUEUE arrives.
    assertEquals("PLACED_TO_QUEUE", next());
    notifications.addUserNotificationRenderer(renderer);
    String event;
    // Further requeues may happen before the renderer takes effect, so they are skipped until the
    // rendered line appears.
    do {
      event = next();
    } while ("PLACED_TO_QUEUE".equals(event));
    assertEquals("rendered later", event);
  }

  @Test
  void queuedNotificationIsFoundByUidUntilReset() {
    // The 60-second delay keeps the notification queued for the whole test.
    Notification notification = start(Repeat.ONCE).message("wait").delay(60_000).show();
    assertSame(notification, notifications.findNotificationForUID(notification.getUID()));
    notifications.reset();
    assertNull(notifications.findNotificationForUID(notification.getUID()));
    assertTrue(notifications.isEmpty());
  }

  @Test
  void defaultMessageProducerGivesTheTextOfNotificationsWithoutOne() throws Exception {
    notifications.setDefaultMessageProducer(n -> "default for " + n.getLevel());
    notifications.addUserNotificationRenderer(renderer);
    Notification notification = start(Repeat.ONCE).delay(100).show();
    assertEquals("PLACED_TO_QUEUE", next());
    assertEquals("rendered default for INFO", next());
    // The notification has no text of its own; the rendered text came only from the default
    // producer.
    assertNull(notification.getMessage(false));
  }

  @Test
  void shownPromotionLinkSetsItsPreference() throws Exception {
    notifications.addUserNotificationRenderer(renderer);
    // The anchor's href carries the promotion.spring marker; once the notification is rendered,
    // the boolean preference with that name plus ".shown" is expected to be true.
    start(Repeat.ONCE).message("<a href=\"https://example.invalid/offer?a=1&promotion.spring\">offer</a>").delay(100).show();
    assertEquals("PLACED_TO_QUEUE", next());
    // Only waits for the rendering; its text is not checked here.
    next();
    assertTrue(PreferencesWrapper.getInstance().getBooleanPref("promotion.spring.shown", false).getValue());
  }

  @Test
  void clientSettingsKeepEulaFlagAndFirstInstallTimeOnDisk() throws Exception {
    // In the fresh metadata directory neither value is stored yet, so the getters return false and
    // 0.
    assertFalse(JRebelClientSettings.getEulaFlag());
    assertEquals(0L, JRebelClientSettings.getFirstInstallTimestamp());
    JRebelClientSettings.setEulaFlag(true);
    JRebelClientSettings.setFirstInstallTimestamp();
    long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    // A second call keeps the first timestamp instead of overwriting it.
    JRebelClientSettings.setFirstInstallTimestamp();
    assertEquals(firstInstall, JRebelClientSettings.getFirstInstallTimestamp());
    assertTrue(JRebelClientSettings.getEulaFlag());

    Properties stored = new Properties();
    // Reads preferences.properties directly, to prove both values reached the disk under these
    // keys.
    try (Reader in = new FileReader(METADATA.resolve("preferences.properties").toFile())) {
      stored.load(in);
    }
    assertEquals("true", stored.getProperty("rebel.activation.eula.agreed"));
    assertEquals(String.valueOf(firstInstall), stored.getProperty("rebel.first.install.timestamp"));
  }
}
