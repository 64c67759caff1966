// Stand-in for the web-template framework (the real library is not available here).
// Collects the text a template writes, with indentation, and knows which template component is
// being built or rendered.
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

public class TBuilderContext {
  private final StringBuilder text = new StringBuilder();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private int indent;

  public void append(String s) {
    text.append(s);
  }

  public void appendIndent() {
    text.append("  ".repeat(Math.max(indent, 0)));
  }

  public void appendNewLine() {
    text.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void enter(TemplateComponent component) {
    components.push(component);
  }

  public void leave() {
    components.pop();
  }

  /**
   * The child of that name the current component got in an earlier pass, or null.
   */
  public TemplateComponent getOldChildTemplateComponent(String name) {
    TemplateComponent current = getCurrentTemplateComponent();
    return current == null ? null : current.getChildTemplateComponent(name);
  }

  public String checkId(String id, Object... params) {
    return ParameterUtil.getParameterString(id, params);
  }

  public String toString() {
    return text.toString();
  }
}
