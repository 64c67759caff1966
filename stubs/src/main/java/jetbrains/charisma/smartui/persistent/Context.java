// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// What a command applies to.
package jetbrains.charisma.smartui.persistent;

import jetbrains.exodus.entitystore.Entity;

public class Context {
  private Iterable<Entity> selectedIssues;

  public void setSelectedIssues(Iterable<Entity> issues) {
    this.selectedIssues = issues;
  }

  public Iterable<Entity> getSelectedIssues() {
    return selectedIssues;
  }
}
