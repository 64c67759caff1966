// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.api.commands;

public interface ICommand {
  Iterable<ICell> getCells();
}
