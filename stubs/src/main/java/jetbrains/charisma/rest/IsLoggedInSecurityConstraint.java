// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.rest;

import javax.ws.rs.WebApplicationException;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.service.UserService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IsLoggedInSecurityConstraint {
  /**
   * 401 for the guest.
   */
  public static void check() {
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get().equals(((UserService) ServiceLocator.getBean("userService")).getGuest())) {
      throw new WebApplicationException("You are not logged in", 401);
    }
  }
}
