// Stand-in for the entity store's query tree (the real store is not available here).
// A null target matches entities whose link is empty.
package jetbrains.exodus.query;

import jetbrains.exodus.entitystore.Entity;

public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity target;

  public LinkEqual(String name, Entity target) {
    this.name = name;
    this.target = target;
  }

  public boolean matches(Entity entity) {
    for (Entity linked : entity.getLinks(name)) {
      if (linked.equals(target)) {
        return true;
      }
    }
    return target == null && entity.getLink(name) == null;
  }
}
