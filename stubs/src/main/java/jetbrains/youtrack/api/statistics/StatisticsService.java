// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Counts feature uses for the instance and, under the current user, per user login.
package jetbrains.youtrack.api.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.charisma.persistence.user.CurrentUserProvider;

public class StatisticsService {
  private final Map<String, Integer> counters = new ConcurrentHashMap<String, Integer>();
  private final CurrentUserProvider currentUser;

  public StatisticsService(CurrentUserProvider currentUser) {
    this.currentUser = currentUser;
  }

  public void incForInstance(StatisticsFeatureDescription feature) {
    counters.merge(feature.getKey(), 1, Integer::sum);
  }

  public void incForUser(StatisticsFeatureDescription feature) {
    counters.merge(currentUser.get().getProperty("login") + ":" + feature.getKey(), 1, Integer::sum);
  }
}
