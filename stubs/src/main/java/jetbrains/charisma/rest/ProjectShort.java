// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;

public class ProjectShort {
  private String shortName;
  private String name;

  public ProjectShort() {
  }

  public ProjectShort(Entity project) {
    this.shortName = (String) project.getProperty("shortName");
    this.name = (String) project.getProperty("name");
  }

  public ProjectShort(String shortName) {
    this.shortName = shortName;
  }

  public String getShortName() {
    return shortName;
  }

  public String getName() {
    return name;
  }
}
