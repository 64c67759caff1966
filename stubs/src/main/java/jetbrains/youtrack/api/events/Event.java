// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public interface Event {
  long getId();

  Entity getTarget();

  Entity getSecondaryEntity();

  long getTimestamp();

  Entity getAuthor();

  EventCategory getCategory();

  Iterable<Entity> getAddedLinks();

  boolean isVisible();
}
