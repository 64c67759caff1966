// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UsersBundleImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("UsersBundle", this);
  }

  public Iterable<Entity> getUsers(Entity bundle) {
    return bundle.getLinks("users");
  }
}
