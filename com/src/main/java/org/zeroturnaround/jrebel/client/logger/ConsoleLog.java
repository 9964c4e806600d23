package org.zeroturnaround.jrebel.client.logger;

/**
 * The log of what the client shows in its console.
 */
public class ConsoleLog extends Log {

  private ConsoleLog(Class<?> type) {
    super(type);
  }

  public static ConsoleLog getInstance(Class<?> type) {
    return new ConsoleLog(type);
  }
}
