/*
 * Supplies VcsHintCommon template components to the template runtime, with no action controller
 * set on any of them.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class VcsHintCommon_HtmlTemplateFactory implements ITemplateFactory {
    public VcsHintCommon_HtmlTemplateFactory() {
    }

    public TemplateComponent create() {
        // The no-argument form builds a root component with the default id "VcsHintCommon".
        return new VcsHintCommon_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> templateParams) {
        // Parent, id and parameters go straight to the matching constructor.
        return new VcsHintCommon_HtmlTemplateComponent(parentTemplateComponent, templateId, templateParams);
    }
}
