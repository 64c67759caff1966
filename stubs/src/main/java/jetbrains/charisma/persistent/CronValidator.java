// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistent;

import org.springframework.scheduling.support.CronExpression;

public class CronValidator {
  /**
   * Throws IllegalArgumentException for an expression that is not a valid cron expression.
   */
  public void assertValidCronExpression(String expression) {
    CronExpression.parse(expression);
  }
}
