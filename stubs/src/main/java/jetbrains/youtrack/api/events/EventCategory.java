// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public interface EventCategory {
  String getName();

  /**
   * The event as the current user is shown it.
   */
  Event createProxyEvent(Event event);

  Object wrapTarget(Entity target);
}
