// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The least interval between two runs of a scheduled job, in milliseconds, is the setting
// "scheduling.minInterval" (one minute unless set).
package jetbrains.youtrack.core.scheduling;

public class SchedulingOptions {
  public static long getMinIntervalBetweenCronJobsForHostedYouTrack() {
    return Long.getLong("scheduling.minInterval", 60000L);
  }

  public static boolean isNextCronJobAllowed(Long lastStart, long minInterval) {
    return lastStart == null || System.currentTimeMillis() - lastStart >= minInterval;
  }
}
