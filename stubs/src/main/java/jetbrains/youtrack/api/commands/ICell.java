// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// One word of a command, its offsets within the command text; type 4 is the space between words.
package jetbrains.youtrack.api.commands;

public interface ICell {
  int getType();

  int getStart();

  int getEnd();

  boolean isError();

  String getText();
}
