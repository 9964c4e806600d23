package org.zeroturnaround.jrebel.ide.common.notifications;

/**
 * Where the IDE shows a notification.
 */
public enum Area {
  IDE, PROJECT
}
