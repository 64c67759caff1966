// Stand-in for the web-template framework (the real library is not available here).
package jetbrains.mps.webr.htmlComponent.runtime;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComponentUtil {
  /**
   * Names the current component's template on the element being written.
   */
  public static void addTemplateParamAttributes(TBuilderContext cx) {
    cx.append(" tn=\"" + HtmlStringUtil.html(cx.getCurrentTemplateComponent().getTemplateName()) + "\"");
  }
}
