// Stand-in for the entity store's query tree (the real store is not available here).
// Matches a property between min and max, both included.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class PropertyRange extends NodeBase {
  private final String name;
  private final Comparable min;
  private final Comparable max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public boolean matches(Entity entity) {
    Comparable value = entity.getProperty(name);
    return value != null && value.compareTo(min) >= 0 && value.compareTo(max) <= 0;
  }
}
