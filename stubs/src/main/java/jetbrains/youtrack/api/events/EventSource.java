// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.events;

import java.util.List;

public interface EventSource {
  int getOrdinal();

  String getType();

  List<EventCategory> getCategories();

  boolean matchCategories(EventSelector selector);

  Iterable<Event> getDirectEvents(EventSelector selector);

  Iterable<Event> getReverseEvents(EventSelector selector);
}
