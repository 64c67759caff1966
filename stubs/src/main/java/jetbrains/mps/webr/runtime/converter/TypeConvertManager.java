// Stand-in for the web-template framework (the real library is not available here).
// Converts between entities and their id strings.
package jetbrains.mps.webr.runtime.converter;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public class TypeConvertManager {
  public String toString(Object value) {
    return value == null ? "" : value instanceof Entity ? ((Entity) value).toIdString() : String.valueOf(value);
  }

  /**
   * Null when the id is malformed or no entity has it.
   */
  public <T> T fromString(String value, String className) {
    if (!(Entity.class.getName().equals(className))) {
      return (T) value;
    }
    try {
      return (T) TransientEntityStore.getInstance().getEntity(EntityId.fromString(value));
    } catch (RuntimeException e) {
      return null;
    }
  }
}
