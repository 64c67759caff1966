// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserFields {
  public Iterable<Entity> getIssueAssignees(Entity issue) {
    return QueryOperations.singleton(issue.getLink("assignee"));
  }
}
