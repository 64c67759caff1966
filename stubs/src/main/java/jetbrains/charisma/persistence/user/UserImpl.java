// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("User", this);
  }

  public static Entity create(String login, String fullName, String email) {
    Entity user = DnqUtils.getCurrentTransientSession().newEntity("User");
    user.setProperty("login", login);
    user.setProperty("fullName", fullName);
    if (email != null) {
      user.setProperty("email", email);
    }
    user.setLink("profile", DnqUtils.getCurrentTransientSession().newEntity("UserProfile"));
    return user;
  }

  public String getAvatarUrl(Entity user) {
    Comparable url = user.getProperty("avatarUrl");
    return url != null ? (String) url : "/avatar/" + user.getProperty("login") + ".png";
  }
}
