// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ProjectCustomField", this);
  }

  public Entity getBundle(Entity field) {
    return field.getLink("bundle");
  }
}
