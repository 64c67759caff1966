// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Temporary principals nest: each set is undone by one unset. A null principal is no principal.
package jetbrains.mps.webr.userManagement.runtime;

import java.util.LinkedList;
import jetbrains.exodus.entitystore.Entity;

public class PrincipalManager {
  private final ThreadLocal<LinkedList<Entity>> principals = ThreadLocal.withInitial(LinkedList::new);

  public void setTemporaryServerPrincipal(Entity user) {
    principals.get().push(user);
  }

  public void unsetTemporaryServerPrincipal() {
    principals.get().poll();
  }

  public Entity getTemporaryServerPrincipal() {
    return principals.get().peek();
  }
}
