// Stand-in for the entity store's query tree (the real store is not available here).
package jetbrains.exodus.query;

import java.util.Objects;
import jetbrains.exodus.entitystore.Entity;

public class PropertyEqual extends NodeBase {
  private final String name;
  private final Object value;

  public PropertyEqual(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity entity) {
    return Objects.equals(entity.getProperty(name), value);
  }
}
