/*
 * Parses and applies a branch specification made of newline-separated +: or -: lines, where blank
 * and # lines are ignored. check validates each line through checkLine, which yields the sign and
 * the positions of the brace and the asterisk. match then picks the most specific matching line
 * for a branch name and returns the part to keep, or null when the branch is excluded.
 */
package jetbrains.youtrack.integration.misc;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.lang.StringUtils;

public class BranchSpec {

  /**
   * Sentinel for blank and comment lines; real positions are never below -1, so it cannot clash
   * with them.
   */
  private final static Tuples._4<Boolean, Integer, Integer, Integer> SKIP = MultiTuple.from(false, -2, -2, -2);

  public final static String LINE_SEP = "\n";

  public static Iterable<Boolean> check(String spec) {
    if (isEmpty(spec == null ? null : spec.trim())) {
      return Sequence.singleton(true);
    }

    spec = spec.toLowerCase();
    return Sequence.fromIterable(Sequence.fromArray(spec.split(LINE_SEP))).select(new ISelector<String, Boolean>() {
      public Boolean select(String it) {
        return checkLine(it) != null;
      }
    });
  }

  public static Tuples._4<Boolean, Integer, Integer, Integer> checkLine(String line) {
    // Spaces are removed everywhere, and the returned positions refer to the line after its
    // two-character prefix is dropped.
    line = line.replace(" ", "");
    if ((line == null || line.length() == 0)) {
      return SKIP;
    } else if (line.startsWith("#")) {
      return SKIP;
    } else {
      boolean sign;
      if (!(sign = line.startsWith("+:")) && !(line.startsWith("-:"))) {
        return null;
      }

      line = StringUtils.substring(line, 2);

      int open = line.indexOf("(");
      int close = line.indexOf(")");

      // accept only single braces
      if (line.indexOf("(", open + 1) > -1 || line.indexOf(")", close + 1) > -1) {
        return null;
      }

      if ((open > -1 && close == -1) || (open == -1 && close > -1)) {
        return null;
      }
      if (open > close) {
        return null;
      }
      if (close - open == 1) {
        return null;
      }
      // the asterisk must be inside the braces
      int asterisk = line.indexOf("*");
      if (asterisk != -1 && open != -1 && (open >= asterisk || asterisk >= close)) {
        return null;
      }

      return MultiTuple.<Boolean,Integer,Integer,Integer>from(sign, open, asterisk, close);
    }
  }

  public static String match(String spec, String orig) {
    orig = orig == null ? null : orig.trim();

    orig = orig.toLowerCase();
    spec = spec.toLowerCase();

    // One invalid line fails the whole spec, so checkLine below never returns null.
    if (!(Sequence.fromIterable(BranchSpec.check(spec)).all(new IWhereFilter<Boolean>() {
      public boolean accept(Boolean it) {
        return it;
      }
    }))) {
      return null;
    }

    boolean meaningful = false;
    Tuples._3<Boolean, Integer, String> existingMatch = null;
    for (String line : spec.split(LINE_SEP)) {
      line = line.replace(" ", "");

      Tuples._4<Boolean, Integer, Integer, Integer> indexes = checkLine(line);
      if (!(MultiTuple.eq(indexes, SKIP))) {
        meaningful = true;
      } else {
        continue;
      }

      boolean sign = indexes._0();
      int open = indexes._1();
      int asterisk = indexes._2();
      int close = indexes._3();

      line = StringUtils.substring(line, 2);

      boolean hasBraces = open != -1;
      line = line.replaceAll("[\\(\\*\\)]", "");
      if (asterisk == -1) {
        if (orig.equals(line)) {
          // An exact match scores 0, and with braces the brace content is kept. For example,
          // release-(1.0) gives open 8, close 12 and stripped length 11, so substring(8, 11) is
          // 1.0.
          existingMatch = replace(existingMatch, MultiTuple.<Boolean,Integer,String>from(sign, 0, hasBraces ? StringUtils.substring(orig, open, close - 1) : orig));
        }
      } else {
        // offset corrects for the removed opening brace. For feature/(*): open 8, asterisk 9,
        // close 10, stripped feature/; on feature/abc the score is 11 - 8 = 3 and the kept text is
        // substring(8, 11), which is abc.
        int offset = hasBraces ? 1 : 0;
        if (orig.startsWith(StringUtils.substring(line, 0, asterisk - offset)) && orig.endsWith(StringUtils.substring(line, asterisk - offset))) {
          existingMatch = replace(existingMatch, MultiTuple.<Boolean,Integer,String>from(sign, orig.length() - line.length(), hasBraces ? StringUtils.substring(orig, open, orig.length() - (line.length() - close + 2)) : StringUtils.substring(orig, asterisk, orig.length() - (line.length() - asterisk))));
        }
      }
    }

    // With only blank or comment lines the trimmed, lowercased name is returned; otherwise a best
    // match from a -: line, or no match at all, gives null.
    return !(meaningful) ? orig : (existingMatch == null || !(existingMatch._0()) ? null : existingMatch._2());
  }

  private static Tuples._3<Boolean, Integer, String> replace(Tuples._3<Boolean, Integer, String> existingMatch, Tuples._3<Boolean, Integer, String> newMatch) {
    // Lower score wins, so an exact match beats a wildcard and a shorter wildcard run beats a
    // longer one; on a tie the later line wins.
    return existingMatch != null && existingMatch._1() < newMatch._1() ? existingMatch : newMatch;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
