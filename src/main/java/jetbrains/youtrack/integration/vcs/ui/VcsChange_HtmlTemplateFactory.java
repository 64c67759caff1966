/*
 * Creates VcsChange template components, either bare with the default name or attached to a given
 * parent with a name and parameters.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VcsChange_HtmlTemplateFactory implements ITemplateFactory {

  public TemplateComponent create() {
    return new VcsChange_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String,Object> params) {
    return new VcsChange_HtmlTemplateComponent(parent, name, params);
  }
}
