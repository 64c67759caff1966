// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A tab of the issue page; its title is the localized message of its title key.
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public abstract class IssueTab {
  public String getTitleKey() {
    return "IssueTab." + getClass().getSimpleName().replace("IssueTab", "_changes");
  }

  public abstract boolean showTab(Entity issue);

  public abstract String getName(Entity issue);
}
