// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The application's metadata keeps a descriptor for each refactoring applied to the database.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  public void saveAsAppliedRefactoring(String name, Entity metadata) {
    Entity descriptor = DnqUtils.getCurrentTransientSession().newEntity("RefactoringDescriptor");
    descriptor.setProperty("uid", name);
    metadata.addLink("appliedRefactorings", descriptor);
  }

  public static boolean isApplied(String name, Entity metadata) {
    for (Entity descriptor : metadata.getLinks("appliedRefactorings")) {
      if (name.equals(descriptor.getProperty("uid"))) {
        return true;
      }
    }
    return false;
  }
}
