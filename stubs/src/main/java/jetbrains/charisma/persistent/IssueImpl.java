// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Issues are numbered within their project; the readable id is "SHORTNAME-number".
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.core.security.Permission;

public class IssueImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Issue", this);
  }

  public static Entity create(Entity project, String summary) {
    Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    issue.setLink("project", project);
    issue.setProperty("numberInProject", (long) QueryOperations.getSize(QueryOperations.query(null, "Issue", new LinkEqual("project", project))));
    issue.setProperty("summary", summary);
    issue.setProperty("state", "Open");
    return issue;
  }

  public static Entity fromId(String id) {
    int dash = id.lastIndexOf('-');
    if (dash < 0) {
      return null;
    }
    Entity project = ProjectImpl.findProject(id.substring(0, dash));
    try {
      return project == null ? null : QueryOperations.getFirst(QueryOperations.query(null, "Issue", new And(new LinkEqual("project", project), new PropertyEqual("numberInProject", Long.parseLong(id.substring(dash + 1))))));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public String getId(Entity issue) {
    return issue.getLink("project").getProperty("shortName") + "-" + issue.getProperty("numberInProject");
  }

  public String getInternalUrl(String baseUrl, Entity issue) {
    return (baseUrl == null ? "/" : baseUrl) + "issue/" + getId(issue);
  }

  /**
   * The comment's author is the current user.
   */
  public Entity addComment(String text, Entity issue) {
    Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
    comment.setBlobString("text", text);
    comment.setLink("author", ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    issue.addLink("comments", comment);
    return comment;
  }

  public boolean isAccessible(Operation operation, Entity issue) {
    Permission permission = operation == Operation.READ ? Permission.READ_ISSUE : Permission.UPDATE_ISSUE;
    return permission.isPermitted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), issue.getLink("project"));
  }
}
