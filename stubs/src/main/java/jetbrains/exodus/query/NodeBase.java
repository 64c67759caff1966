// Stand-in for the entity store's query tree (the real store is not available here).
// Each node is evaluated against one entity at a time.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public abstract class NodeBase {
  public abstract boolean matches(Entity entity);
}
