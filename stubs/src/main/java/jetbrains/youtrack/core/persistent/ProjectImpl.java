// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A new project gets its assignee field with an empty users bundle.
package jetbrains.youtrack.core.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Project", this);
  }

  public static Entity create(String shortName, String name, Entity leader) {
    Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
    project.setProperty("shortName", shortName);
    project.setProperty("name", name);
    project.setLink("leader", leader);
    Entity field = DnqUtils.getCurrentTransientSession().newEntity("UserProjectCustomField");
    field.setProperty("name", "Assignee");
    field.setLink("project", project);
    field.setLink("bundle", DnqUtils.getCurrentTransientSession().newEntity("UsersBundle"));
    return project;
  }

  public static Entity findProject(String shortName) {
    return QueryOperations.getFirst(QueryOperations.query(null, "Project", new PropertyEqual("shortName", shortName)));
  }

  public static void addAssignee(Entity project, Entity user) {
    getAssigneeField(project).getLink("bundle").addLink("users", user);
  }

  public static Entity getAssigneeField(Entity project) {
    return new SuppliedField("Assignee").getProjectField(project);
  }
}
