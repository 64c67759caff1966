/*
 * Creates BadCommand components for the template runtime, either standalone with the default ref
 * name or attached to a parent with the given ref name and parameters.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class BadCommand_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new BadCommand_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParams) {
    return new BadCommand_HtmlTemplateComponent(parentTemplateComponent, refName, templateParams);
  }

}
