// Stand-in for the web-template framework (the real library is not available here).
package webr.framework.function;

public class HtmlStringUtil {
  /**
   * The value as text, HTML-escaped; null gives "".
   */
  public static String html(Object value) {
    if (value == null) {
      return "";
    }
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
