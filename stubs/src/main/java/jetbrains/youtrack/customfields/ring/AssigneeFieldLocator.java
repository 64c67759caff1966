// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.customfields.ring;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.core.persistent.ProjectImpl;

public class AssigneeFieldLocator {
  public Entity getAssigneeFieldBundle(Entity project) {
    Entity field = project == null ? null : ProjectImpl.getAssigneeField(project);
    return field == null ? null : field.getLink("bundle");
  }
}
