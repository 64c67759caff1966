// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistent.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.Arrays;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class UserGroupImpl extends BasePersistentClassImpl {
  /**
   * A group of a null project grants its permissions in every project.
   */
  public static Entity create(String name, Entity project, Permission... permissions) {
    Entity group = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
    group.setProperty("name", name);
    group.setLink("project", project);
    group.setProperty("permissions", Arrays.stream(permissions).map(Enum::name).collect(Collectors.joining(",")));
    return group;
  }

  public static void addUser(Entity group, Entity user) {
    group.addLink("users", user);
  }

  public static boolean contains(Entity group, Entity user) {
    return QueryOperations.contains(group.getLinks("users"), user);
  }
}
