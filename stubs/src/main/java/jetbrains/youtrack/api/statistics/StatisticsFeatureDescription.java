// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.api.statistics;

public class StatisticsFeatureDescription {
  private final String group;
  private final String feature;

  public StatisticsFeatureDescription(String group, String feature) {
    this.group = group;
    this.feature = feature;
  }

  public String getKey() {
    return group + "." + feature;
  }
}
