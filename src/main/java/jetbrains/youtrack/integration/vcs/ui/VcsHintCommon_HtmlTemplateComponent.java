/*
 * Renders the explanatory header of a VCS change hint. When the change's state is not the default
 * one, it writes a localized explanation, a line break, a message saying whether the change was
 * detached or manually attached, and a horizontal rule. A change in the default state produces no
 * output. The constructors differ only in which controller, parent, id and parameters they pass
 * on, and they use "VcsHintCommon" as the id when none is given.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;

import webr.framework.textBuilder.TBuilderContext;

public class VcsHintCommon_HtmlTemplateComponent extends TemplateComponent {
  public VcsHintCommon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, id, templateParams);
  }

  public VcsHintCommon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String id) {
    super(null, parentTemplateComponent, id);
  }

  public VcsHintCommon_HtmlTemplateComponent(TemplateActionController tac, String id, Map<String, Object> templateParams) {
    super(tac, null, id, templateParams);
  }

  public VcsHintCommon_HtmlTemplateComponent(TemplateActionController tac, TemplateComponent parentTemplateComponent, String id, Map<String, Object> templateParams) {
    super(tac, parentTemplateComponent, id, templateParams);
  }

  public VcsHintCommon_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "VcsHintCommon", templateParams);
  }

  public VcsHintCommon_HtmlTemplateComponent() {
    super(null, null, "VcsHintCommon");
  }

  protected void renderTemplate(final Map<String, Object> params, final TBuilderContext cx) {
    // The "change" template parameter must hold a CommonChangeDTO, and its state alone decides
    // whether anything is written, so a change in VcsChangeImpl.DEFAULT state leaves the output
    // empty.
    if (((CommonChangeDTO) cx.getCurrentTemplateComponent().getTemplateParameters().get("change")).state != VcsChangeImpl.DEFAULT) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.Why_is_it_here", cx, new Object[0]);
      cx.appendIndent();
      cx.append("<br/>");
      cx.appendNewLine();
      // Any non-default state other than DETACHED is reported as a manual attachment.
      if (((CommonChangeDTO) cx.getCurrentTemplateComponent().getTemplateParameters().get("change")).state == VcsChangeImpl.DETACHED) {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_change_has_been_detached_from_this_issue_It_is_still_displayed_here_because_it_s_comment_mentiones_the_issue", cx, new Object[0]);
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("HintContent.The_change_has_been_manually_attached_to_this_issue", cx, new Object[0]);
      }
      // The rule is written after either message, so both non-default states end the same way.
      cx.appendIndent();
      cx.append("<hr/>");
      cx.appendNewLine();
    }
  }
}
