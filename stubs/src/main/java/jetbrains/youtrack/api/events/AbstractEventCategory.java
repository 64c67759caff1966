// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.parser.IField;

public abstract class AbstractEventCategory implements EventCategory {
  private final String name;

  protected AbstractEventCategory(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Event createProxyEvent(Event event) {
    return new ProxyEventAdapter(event, this);
  }

  public IField getField(Event event) {
    return null;
  }

  public Object wrapTarget(Entity target) {
    return target;
  }

  public String toString() {
    return name;
  }
}
