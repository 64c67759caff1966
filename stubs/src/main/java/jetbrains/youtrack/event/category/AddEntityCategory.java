// Stand-in for the issue tracker's activity stream (the host is not available here).
// A category of events that add entities of one type to an issue.
package jetbrains.youtrack.event.category;

import jetbrains.youtrack.api.events.Event;

public interface AddEntityCategory {
  String getEntityType();

  Object createActivity(Event event);
}
