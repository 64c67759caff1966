// Stand-in for the web-template framework (the real library is not available here).
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  /**
   * The text the body writes; trimmed unless keepWhitespace.
   */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> body, boolean keepWhitespace) {
    TBuilderContext cx = new TBuilderContext();
    body.invoke(cx);
    return keepWhitespace ? cx.toString() : cx.toString().trim();
  }
}
