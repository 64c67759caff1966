// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.api.parser;

public interface IContext {
  enum Activity {
    SEARCH, COMMAND
  }
}
