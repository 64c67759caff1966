// Stand-in for the issue tracker's activity stream (the host is not available here).
// An event seen through a category; visible unless a subclass says otherwise.
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

public class ProxyEventAdapter implements Event {
  private final Event event;
  private final EventCategory category;

  public ProxyEventAdapter(Event event, EventCategory category) {
    this.event = event;
    this.category = category;
  }

  public Event getEvent() {
    return event;
  }

  public long getId() {
    return event.getId();
  }

  public Entity getTarget() {
    return event.getTarget();
  }

  public Entity getSecondaryEntity() {
    return event.getSecondaryEntity();
  }

  public long getTimestamp() {
    return event.getTimestamp();
  }

  public Entity getAuthor() {
    return event.getAuthor();
  }

  public EventCategory getCategory() {
    return category;
  }

  public Iterable<Entity> getAddedLinks() {
    return event.getAddedLinks();
  }

  public boolean isVisible() {
    return true;
  }
}
