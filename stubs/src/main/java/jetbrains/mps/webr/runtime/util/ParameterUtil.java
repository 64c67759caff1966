// Stand-in for the web-template framework (the real library is not available here).
// A parameter string is the name followed by each parameter, dot-separated; an entity stands as
// its id.
package jetbrains.mps.webr.runtime.util;

import jetbrains.exodus.entitystore.Entity;
import webr.framework.function.HtmlStringUtil;

public class ParameterUtil {
  public static String getParameterString(String name, Object... params) {
    StringBuilder sb = new StringBuilder(name);
    for (Object p : params == null ? new Object[0] : params) {
      sb.append('.').append(p instanceof Entity ? ((Entity) p).toIdString() : String.valueOf(p));
    }
    return sb.toString();
  }

  public static String escape(String s) {
    return HtmlStringUtil.html(s);
  }
}
