// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.core.security;

public enum Operation {
  READ, UPDATE
}
