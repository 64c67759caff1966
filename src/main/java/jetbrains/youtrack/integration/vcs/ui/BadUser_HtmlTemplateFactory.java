/*
 * Supplies BadUser template components to the template framework, either bare under the default
 * "BadUser" name, or attached to a given parent under a given name with parameters.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadUser_HtmlTemplateFactory implements ITemplateFactory {
  public BadUser_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new BadUser_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new BadUser_HtmlTemplateComponent(parent, name, params);
  }
}
