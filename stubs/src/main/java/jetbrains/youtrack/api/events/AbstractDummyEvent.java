// Stand-in for the issue tracker's activity stream (the host is not available here).
// An event computed from the data, not stored: it happened to one issue.
package jetbrains.youtrack.api.events;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public abstract class AbstractDummyEvent implements Event {
  private final Entity issue;

  protected AbstractDummyEvent(Entity issue) {
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }

  public Entity getSecondaryEntity() {
    return null;
  }

  public Iterable<Entity> getAddedLinks() {
    return Collections.emptyList();
  }

  public boolean isVisible() {
    return true;
  }
}
