// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.service;

import jetbrains.exodus.entitystore.Entity;

public class UserService {
  private final Entity guest;

  public UserService(Entity guest) {
    this.guest = guest;
  }

  public Entity getGuest() {
    return guest;
  }
}
