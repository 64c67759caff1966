/*
 * Creates VcsHintCommandNoUser template components. The no-argument create gives a root component
 * with the default name, and the other create attaches one under a parent with the given instance
 * name and parameters.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VcsHintCommandNoUser_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new VcsHintCommandNoUser_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    return new VcsHintCommandNoUser_HtmlTemplateComponent(parentTemplateComponent, instName, templateParameters);
  }
}
