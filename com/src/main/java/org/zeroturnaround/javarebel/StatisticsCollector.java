package org.zeroturnaround.javarebel;

public final class StatisticsCollector {

  private StatisticsCollector() {
  }

  /**
   * One redeploy that the tool saved, with the time it saved in seconds.
   */
  public static class RedeployStatisticsEvent {
    private final int turnaroundTime;

    public RedeployStatisticsEvent(int turnaroundTime) {
      this.turnaroundTime = turnaroundTime;
    }

    public int getTurnaroundTime() {
      return turnaroundTime;
    }
  }
}
