/*
 * Renders HTML reporting that a command from a VCS commit could not be applied to an issue. The
 * issue is shown as a link whose href is its internal URL and whose text is its ID, both
 * HTML-escaped. Unless isForJabber is set, a nested VcsChanges template follows, listing just this
 * change. Callers set change and isForJabber via the chainable append$ methods or the static set$
 * accessors before building. renderTemplate writes text and the child, and doBuildComponentTree
 * only builds the child tree; both reuse an existing VcsChanges child from the context when there
 * is one.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadCommand_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Must be set before rendering: renderTemplate dereferences change.issue without a null check.
   */
  private CommonChangeDTO change;
  /**
   * When true, only the message paragraph is produced and the change list is left out.
   */
  private boolean isForJabber;

  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParams) {
    super(null, parentTemplateComponent, refName, templateParams);
  }

  public BadCommand_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }


  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, String refName, Map<String, Object> templateParams) {
    super(templateActionController, null, refName, templateParams);
  }

  public BadCommand_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> templateParams) {
    super(templateActionController, parentTemplateComponent, refName, templateParams);
  }

  /**
   * With no controller or parent, the ref name defaults to "BadCommand".
   */
  public BadCommand_HtmlTemplateComponent(Map<String, Object> templateParams) {
    super(null, null, "BadCommand", templateParams);
  }

  public BadCommand_HtmlTemplateComponent() {
    super(null, null, "BadCommand");
  }

  /**
   * Returns this so that setters can be chained while configuring the component.
   */
  public BadCommand_HtmlTemplateComponent append$Change(CommonChangeDTO change_) {
    change = change_;
    return this;
  }

  public BadCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber_) {
    isForJabber = isForJabber_;
    return this;
  }

  protected void renderTemplate(Map<String, Object> root, final TBuilderContext context) {

    context.appendIndent();
    context.append("<p>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadCommand.Failed_to_apply_command_from_VCS_commit_to_issue_{0}", context, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext ctx) {
        ctx.append("<a");
        ctx.append(" href=");
        ctx.append("\"");
        ctx.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getInternalUrl(null, change.issue)));
        ctx.append("\"");
        ctx.append(">");
        ctx.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getId(change.issue)));
        ctx.append("</a>");
      }
    }});
    context.append("</p>");
    context.appendNewLine();
    if (!(isForJabber)) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      // The child template takes a sequence of changes, so the single change is wrapped in a
      // one-element sequence.
      childTemplateParameters.put("changes", Sequence.singleton(this.change));
      TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "VcsChanges";
        // Reusing the child already recorded under "VcsChanges" keeps the same component across
        // re-renders and only replaces its parameters.
        childTemplateComponent = context.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new VcsChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new VcsChanges_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("VcsChanges");
      if (currentTemplateComponent != null) {
        // Registers the child with its parent only when a parent exists.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }

      TemplateComponent.buildTemplateComponent(childTemplateComponent, context);
    }

  }

  /**
   * Mirrors renderTemplate's child handling without writing any markup, so the component tree
   * matches what rendering produces.
   */
  protected void doBuildComponentTree(Map<String, Object> root, final TBuilderContext context) {
    if (!(isForJabber)) {

      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("changes", Sequence.singleton(this.change));
      TemplateComponent currentTemplateComponent = context.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {

        String childTemplateName = "VcsChanges";
        childTemplateComponent = context.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new VcsChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new VcsChanges_HtmlTemplateComponent(childTemplateParameters);
      }

      TemplateComponent.buildComponentTree(childTemplateComponent, context);
    }

  }
  /**
   * These static accessors are null-safe: a null component reads as null for change and false for
   * isForJabber.
   */
  public static CommonChangeDTO get$Change(BadCommand_HtmlTemplateComponent source) {
    if (source != null) {
      return source.change;
    }
    return null;
  }
  /**
   * Returns the value it stored, or null when there is no target, in which case nothing is
   * assigned.
   */
  public static CommonChangeDTO set$Change(BadCommand_HtmlTemplateComponent target, CommonChangeDTO value) {
    if (target != null) {
      target.change = value;
      return value;
    }
    return null;
  }

  public static boolean get$IsForJabber(BadCommand_HtmlTemplateComponent source) {
    if (source != null) {
      return source.isForJabber;
    }
    return false;
  }
  public static boolean set$IsForJabber(BadCommand_HtmlTemplateComponent target, boolean value) {
    if (target != null) {
      target.isForJabber = value;
      return value;
    }
    return false;
  }
}
