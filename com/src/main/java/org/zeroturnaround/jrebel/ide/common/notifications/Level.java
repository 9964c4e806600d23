package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * How important a notification is.
 */
public enum Level {
  INFO, WARNING, ERROR
}
