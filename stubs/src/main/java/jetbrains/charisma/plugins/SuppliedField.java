// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The project's field of one name, such as the assignee field.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SuppliedField {
  private final String name;

  public SuppliedField(String name) {
    this.name = name;
  }

  public Entity getProjectField(Entity project) {
    for (Entity field : QueryOperations.queryGetAll("ProjectCustomField")) {
      if (project.equals(field.getLink("project")) && name.equals(field.getProperty("name"))) {
        return field;
      }
    }
    return null;
  }
}
