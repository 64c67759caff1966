// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.rest;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.core.security.Permission;

public class HasPermissionSecurityConstraint {
  /**
   * 403 unless the current user has the permission in the project (a null project: everywhere).
   */
  public static void check(Permission permission, Entity project) {
    if (!(permission.isPermitted(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), project))) {
      throw new ForbiddenException("You have no " + permission + " permission");
    }
  }
}
