/*
 * Creates VcsChanges template components, either as a root with the default name or attached under
 * a parent with the given instance name and parameters.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VcsChanges_HtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new VcsChanges_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    return new VcsChanges_HtmlTemplateComponent(parentTemplateComponent, instName, templateParameters);
  }
}
