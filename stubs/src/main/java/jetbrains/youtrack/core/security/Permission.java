// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A user holds a permission through a group that has it, for every project or for one project.
package jetbrains.youtrack.core.security;

import java.util.Arrays;
import jetbrains.charisma.persistent.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public enum Permission {
  READ_ISSUE, UPDATE_ISSUE, READ_PROJECT, UPDATE_PROJECT, ADMIN_READ_APP, ADMIN_UPDATE_APP;

  /**
   * A null project asks for the permission in every project, that is, from a group of no project.
   */
  public boolean isPermitted(Entity user, Entity project) {
    for (Entity group : QueryOperations.queryGetAll("UserGroup")) {
      Entity groupProject = group.getLink("project");
      if (UserGroupImpl.contains(group, user) && (groupProject == null || groupProject.equals(project))
          && Arrays.asList(String.valueOf(group.getProperty("permissions")).split(",")).contains(name())) {
        return true;
      }
    }
    return false;
  }
}
