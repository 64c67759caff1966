// Stand-in for the web-template framework (the real library is not available here).
// A template component has parameters and named children. It is shown in two passes: the build
// pass (doBuildComponentTree) makes the children, the render pass (renderTemplate) writes the
// text and finds those children again by name. onEnter runs before each pass.
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class TemplateComponent {
  private final TemplateComponent parent;
  private final String templateName;
  private Map<String, Object> templateParameters;
  private final Map<String, TemplateComponent> children = new LinkedHashMap<String, TemplateComponent>();
  private String refName;
  private Object callParam;
  private String refreshElementId;

  protected TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.parent = parent;
    this.templateName = templateName;
    this.templateParameters = templateParameters == null ? newParamsMap() : templateParameters;
  }

  protected TemplateComponent(TemplateActionController controller, TemplateComponent parent, String templateName) {
    this(controller, parent, templateName, null);
  }

  public static Map<String, Object> newParamsMap() {
    return new HashMap<String, Object>();
  }

  public Map<String, Object> getTemplateParameters() {
    return templateParameters;
  }

  public void setTemplateParameters(Map<String, Object> templateParameters) {
    this.templateParameters = templateParameters;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  public void setCallParam(Object callParam) {
    this.callParam = callParam;
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    children.put(name, child);
  }

  public TemplateComponent getChildTemplateComponent(String name) {
    return children.get(name);
  }

  /**
   * The dotted names from the root component down to this one, then the reference.
   */
  public String getFullLabeledInputName(String ref) {
    return (parent == null ? String.valueOf(templateName) : parent.getFullLabeledInputName(templateName)) + "." + ref;
  }

  public String getRefPath(String ref) {
    return getFullLabeledInputName(ref);
  }

  protected void setRefreshElementId(String id) {
    this.refreshElementId = id;
  }

  /**
   * A component whose "hidden" parameter is true writes only an empty placeholder element.
   */
  protected boolean tryRenderHidden(Map<String, Object> params, TBuilderContext cx, String id) {
    if (!(Boolean.TRUE.equals(templateParameters.get("hidden")))) {
      return false;
    }
    cx.append("<div id=\"" + ParameterUtil.escape(id) + "\" style=\"display:none\"></div>");
    return true;
  }

  protected void onEnter() {
  }

  protected abstract void renderTemplate(Map<String, Object> params, TBuilderContext cx);

  protected void doBuildComponentTree(Map<String, Object> params, TBuilderContext cx) {
  }

  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext cx) {
    cx.enter(component);
    try {
      component.onEnter();
      component.renderTemplate(component.templateParameters, cx);
    } finally {
      cx.leave();
    }
  }

  public static void buildComponentTree(TemplateComponent component, TBuilderContext cx) {
    cx.enter(component);
    try {
      component.onEnter();
      component.doBuildComponentTree(component.templateParameters, cx);
    } finally {
      cx.leave();
    }
  }

  public String asString() {
    buildComponentTree(this, new TBuilderContext());
    TBuilderContext cx = new TBuilderContext();
    buildTemplateComponent(this, cx);
    return cx.toString();
  }
}
