// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The current user: the temporary principal when one is set, else the user logged in on this
// thread, else the guest.
package jetbrains.charisma.persistence.user;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import org.joda.time.DateTimeZone;

public class CurrentUserProvider {
  private final ThreadLocal<Entity> loggedIn = new ThreadLocal<Entity>();
  private final PrincipalManager principalManager;
  private final Entity guest;

  public CurrentUserProvider(PrincipalManager principalManager, Entity guest) {
    this.principalManager = principalManager;
    this.guest = guest;
  }

  public void login(Entity user) {
    loggedIn.set(user);
  }

  public Entity get() {
    Entity temporary = principalManager.getTemporaryServerPrincipal();
    if (temporary != null) {
      return temporary;
    }
    return loggedIn.get() != null ? loggedIn.get() : guest;
  }

  public GeneralUserProfile getGeneralProfile() {
    return new GeneralUserProfile(get());
  }

  public static class GeneralUserProfile {
    private final Entity user;

    GeneralUserProfile(Entity user) {
      this.user = user;
    }

    public DateTimeZone getTimeZone() {
      Entity profile = user.getLink("profile");
      Comparable zone = profile == null ? null : profile.getProperty("timeZone");
      return zone == null ? DateTimeZone.UTC : DateTimeZone.forID((String) zone);
    }
  }
}
