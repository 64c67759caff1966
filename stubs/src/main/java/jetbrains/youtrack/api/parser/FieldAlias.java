// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.parser;

public class FieldAlias {
  public static final int NONE = 0;
  private final int priority;
  private final String name;
  private final int flags;

  public FieldAlias(int priority, String name, int flags) {
    this.priority = priority;
    this.name = name;
    this.flags = flags;
  }

  public String getName() {
    return name;
  }
}
