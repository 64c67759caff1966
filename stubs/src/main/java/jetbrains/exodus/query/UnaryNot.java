// Stand-in for the entity store's query tree (the real store is not available here).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class UnaryNot extends NodeBase {
  private final NodeBase child;

  public UnaryNot(NodeBase child) {
    this.child = child;
  }

  public boolean matches(Entity entity) {
    return !(child.matches(entity));
  }
}
