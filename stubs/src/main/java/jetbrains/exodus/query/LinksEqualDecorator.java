// Stand-in for the entity store's query tree (the real store is not available here).
// Matches an entity whose link points at an entity that matches the decorated node.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinksEqualDecorator extends NodeBase {
  private final String linkName;
  private final NodeBase decorated;
  private final String linkEntityType;

  public LinksEqualDecorator(String linkName, NodeBase decorated, String linkEntityType) {
    this.linkName = linkName;
    this.decorated = decorated;
    this.linkEntityType = linkEntityType;
  }

  public boolean matches(Entity entity) {
    for (Entity linked : entity.getLinks(linkName)) {
      if (decorated.matches(linked)) {
        return true;
      }
    }
    return false;
  }
}
