// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.api.commands;

public interface ICommandList {
  Iterable<ICommand> getCommands();

  boolean hasErrors();

  void execute(boolean silent);
}
