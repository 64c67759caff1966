// Stand-in for the entity store's query tree (the real store is not available here).
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class And extends NodeBase {
  private final NodeBase left;
  private final NodeBase right;

  public And(NodeBase left, NodeBase right) {
    this.left = left;
    this.right = right;
  }

  public boolean matches(Entity entity) {
    return left.matches(entity) && right.matches(entity);
  }
}
