package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * How often a notification is shown.
 */
public enum Repeat {
  ONCE, RECURRING
}
