// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A small command language over an issue's fields: "state <State>" and "assignee <login>", any
// number of them in one text. An unknown word, a missing or unknown value becomes an error cell
// with its text. Executing applies every command to the selected issues as the current user, who
// must be allowed to update them.
package jetbrains.youtrack.api.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

public class CommandService {
  public static final int FIELD = 1;
  public static final int VALUE = 2;
  public static final int SPACE = 4;
  public static final List<String> STATES = List.of("Submitted", "Open", "Fixed", "Verified", "Duplicate");
  private static final Pattern WORD = Pattern.compile("\\S+");
  private final CurrentUserProvider currentUser;

  public CommandService(CurrentUserProvider currentUser) {
    this.currentUser = currentUser;
  }

  private static class Cell implements ICell {
    final int type;
    final int start;
    final int end;
    final String word;
    String error;

    Cell(int type, int start, int end, String word) {
      this.type = type;
      this.start = start;
      this.end = end;
      this.word = word;
    }

    public int getType() {
      return type;
    }

    public int getStart() {
      return start;
    }

    public int getEnd() {
      return end;
    }

    public boolean isError() {
      return error != null;
    }

    public String getText() {
      return error != null ? error : word;
    }
  }

  private static class Command implements ICommand {
    final List<ICell> cells = new ArrayList<ICell>();
    Cell field;
    Cell value;
    Entity user;

    public Iterable<ICell> getCells() {
      return cells;
    }
  }

  public ICommandList parse(String text, final Context context) {
    final List<Command> commands = new ArrayList<Command>();
    Matcher m = WORD.matcher(text);
    Command command = null;
    int last = 0;
    while (m.find()) {
      if (m.start() > last && command != null) {
        command.cells.add(new Cell(SPACE, last, m.start(), text.substring(last, m.start())));
      }
      last = m.end();
      String word = m.group();
      if (command != null && command.value == null) {
        command.value = new Cell(VALUE, m.start(), m.end(), word);
        command.cells.add(command.value);
        checkValue(command);
        continue;
      }
      command = new Command();
      commands.add(command);
      command.field = new Cell(FIELD, m.start(), m.end(), word);
      command.cells.add(command.field);
      if (!(word.equalsIgnoreCase("state") || word.equalsIgnoreCase("assignee"))) {
        command.field.error = "Unknown command: " + word;
        command.value = command.field;
      }
    }
    if (command != null && command.value == null) {
      command.field.error = command.field.word + " needs a value";
    }
    return new ICommandList() {
      public Iterable<ICommand> getCommands() {
        return new ArrayList<ICommand>(commands);
      }

      public boolean hasErrors() {
        return commands.stream().anyMatch(c -> c.cells.stream().anyMatch(ICell::isError));
      }

      public void execute(boolean silent) {
        if (hasErrors()) {
          throw new IllegalStateException("A command with errors can't be executed");
        }
        Entity user = currentUser.get();
        for (Entity issue : context.getSelectedIssues()) {
          if (!(Permission.UPDATE_ISSUE.isPermitted(user, issue.getLink("project")))) {
            throw new IllegalStateException(user.getProperty("login") + " is not allowed to update " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
          }
          for (Command c : commands) {
            if (c.field.word.equalsIgnoreCase("state")) {
              issue.setProperty("state", c.value.word);
            } else {
              issue.setLink("assignee", c.user);
            }
          }
        }
      }
    };
  }

  private static void checkValue(Command command) {
    if (command.field.word.equalsIgnoreCase("state")) {
      String state = STATES.stream().filter(s -> s.equalsIgnoreCase(command.value.word)).findFirst().orElse(null);
      if (state == null) {
        command.value.error = "Unknown state: " + command.value.word;
      }
    } else {
      command.user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", command.value.word)));
      if (command.user == null) {
        command.value.error = "Unknown user: " + command.value.word;
      }
    }
  }
}
