// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// Looks VCS user names up in a small user directory: each name maps to the logins of its users.
// An unreachable directory throws.
package jetbrains.youtrack.api.ring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class HubUuidResolver {
  private final Map<String, List<String>> directory = new ConcurrentHashMap<String, List<String>>();
  private volatile boolean reachable = true;

  public void addVcsUserName(String vcsName, String login) {
    directory.computeIfAbsent(vcsName, k -> new ArrayList<String>()).add(login);
  }

  public void setReachable(boolean reachable) {
    this.reachable = reachable;
  }

  public Iterable<Entity> findUsersByVcsUsername(String vcsName) {
    if (!(reachable)) {
      throw new IllegalStateException("The user directory can't be reached");
    }
    List<Entity> users = new ArrayList<Entity>();
    for (String login : directory.getOrDefault(vcsName, List.of())) {
      QueryOperations.query(null, "User", new PropertyEqual("login", login)).forEach(users::add);
    }
    return users;
  }
}
