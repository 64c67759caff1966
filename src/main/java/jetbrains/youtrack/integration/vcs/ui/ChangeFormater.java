package jetbrains.youtrack.integration.vcs.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

/**
 * Builds the wiki text the change views show.
 */
public class ChangeFormater {
  /**
   * The VCS user name with the hint on why no user matched as its title; warn marks it.
   */
  public static String addHint(boolean warn, String userName, String hintText) {
    return "{span:" + (warn ? "vcs-hint vcs-warning" : "vcs-hint") + "|" + title(hintText) + "}" + clean(userName) + "{span}";
  }

  /**
   * The comment with each command range of the stored infos marked: a failed one in the error
   * class with its error text as title. Overlapping ranges after the first are left unmarked.
   */
  public static String formatCommentFor(CommonChangeDTO change) {
    String comment = (change.comment == null ? "" : change.comment);
    List<CommandExecutionInfo> infos = new ArrayList<CommandExecutionInfo>();
    Sequence.fromIterable(change.commandExecutionInfos).visitAll(infos::add);
    infos.sort(Comparator.comparingInt(CommandExecutionInfo::getStart));
    StringBuilder sb = new StringBuilder();
    int last = 0;
    for (CommandExecutionInfo info : infos) {
      if (info.getStart() < last || info.getEnd() > comment.length()) {
        continue;
      }
      sb.append(clean(comment.substring(last, info.getStart())));
      sb.append("{span:").append(info.getIsError() ? "vcs-command vcs-command-error" : "vcs-command").append("|").append(title(info.getIsError() ? info.getErrorText() : "")).append("}");
      sb.append(clean(comment.substring(info.getStart(), info.getEnd()))).append("{span}");
      last = info.getEnd();
    }
    return sb.append(clean(comment.substring(last))).toString();
  }

  /**
   * Keeps text from opening or closing markup of its own.
   */
  private static String clean(String text) {
    return (text == null ? "" : text.replace("{span", "{ span"));
  }

  private static String title(String text) {
    return clean(text).replace("|", "/").replace("}", ")");
  }
}
