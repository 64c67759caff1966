// Stand-in for the web-template framework (the real library is not available here).
package jetbrains.mps.webr.javascript.runtime.escape;

public class JsStringUtil {
  /**
   * Escapes the text for use inside a double-quoted JavaScript string.
   */
  public static String stringLiteral(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("</", "<\\/");
  }
}
