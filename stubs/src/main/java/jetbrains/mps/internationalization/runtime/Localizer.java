// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// No message bundle: a message is its key's own text after the first dot, with "_" read as a
// space, and each "{0}" or "{name}" filled from the arguments ("{n}" by index, a named one by
// its place among the placeholders). A closure argument is rendered into a template context.
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public class Localizer {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]*)\\}");

  public String localizedMsg(String key, Object... args) {
    String text = key.substring(key.indexOf('.') + 1);
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    int place = 0;
    while (m.find()) {
      sb.append(text.substring(last, m.start()).replace('_', ' ')).append(render(arg(m.group(1), place++, args)));
      last = m.end();
    }
    sb.append(text.substring(last).replace('_', ' '));
    return sb.toString();
  }

  private static Object arg(String name, int place, Object[] args) {
    int index = name.matches("\\d+") ? Integer.parseInt(name) : place;
    return args != null && index < args.length ? args[index] : "{" + name + "}";
  }

  private static String render(Object arg) {
    if (arg instanceof _FunctionTypes._void_P1_E0) {
      TBuilderContext cx = new TBuilderContext();
      ((_FunctionTypes._void_P1_E0<TBuilderContext>) arg).invoke(cx);
      return cx.toString().trim();
    }
    return String.valueOf(arg);
  }

  public void localizedMsgForTemplateContent(String key, TBuilderContext cx, Object... args) {
    cx.append(localizedMsg(key, args));
  }

  public Locale getLocale() {
    return Locale.ENGLISH;
  }
}
