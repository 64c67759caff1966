// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A user as REST shows it; the e-mail only when full.
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;

public class User {
  private String login;
  private String fullName;
  private String email;

  public User() {
  }

  public User(Entity user, boolean full) {
    this.login = (String) user.getProperty("login");
    this.fullName = (String) user.getProperty("fullName");
    this.email = full ? (String) user.getProperty("email") : null;
  }

  public String getLogin() {
    return login;
  }

  public String getFullName() {
    return fullName;
  }

  public String getEmail() {
    return email;
  }
}
