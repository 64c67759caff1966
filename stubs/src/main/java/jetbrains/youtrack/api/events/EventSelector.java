// Stand-in for the issue tracker's activity stream (the host is not available here).
// Which events of one issue are asked for: of some categories (null: all), within a time range.
package jetbrains.youtrack.api.events;

import java.util.List;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.PropertyRange;

public class EventSelector {
  private final Entity issue;
  private final List<EventCategory> categories;
  private final Long from;
  private final Long to;

  public EventSelector(Entity issue, List<EventCategory> categories, Long from, Long to) {
    this.issue = issue;
    this.categories = categories;
    this.from = from;
    this.to = to;
  }

  public Entity getIssue() {
    return issue;
  }

  public List<EventCategory> getCategories() {
    return categories;
  }

  /**
   * Null when the selector has no time range.
   */
  public NodeBase createTimestampRangeNode(String property) {
    if (from == null && to == null) {
      return null;
    }
    return new PropertyRange(property, from == null ? Long.MIN_VALUE : from, to == null ? Long.MAX_VALUE : to);
  }
}
