/*
 * Renders an HTML paragraph saying that a VCS user tried to apply a command from a commit to an
 * issue. The paragraph links the issue and adds the description of why no user was matched. Unless
 * the output is meant for Jabber, it then nests a VcsChanges child that lists this single change.
 * Callers set the change and the Jabber flag, through the chainable append$ methods or the static
 * set$ accessors, before the component is built. renderTemplate writes the markup, while
 * doBuildComponentTree builds the same child without writing output. Both reuse a VcsChanges child
 * left from an earlier build when the builder context holds one.
 */
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class BadUser_HtmlTemplateComponent extends TemplateComponent {
  /**
   * When true, only the paragraph is produced, and the VcsChanges child is skipped in both
   * rendering and tree building.
   */
  private boolean isForJabber;
  /**
   * The change being reported. renderTemplate reads its userName, issue, noUserReason and
   * processors without null checks, so it must be set before rendering.
   */
  private CommonChangeDTO change;

  public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public BadUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public BadUser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These two constructors fix the template name to "BadUser" and pass neither a parent nor an
   * action controller.
   */
  public BadUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "BadUser", templateParameters);
  }

  public BadUser_HtmlTemplateComponent() {
    super(null, null, "BadUser");
  }

  /**
   * Returns this so that setters can be chained, e.g. new
   * BadUser_HtmlTemplateComponent().append$IsForJabber(true).append$Change(c).
   */
  public BadUser_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    this.isForJabber = isForJabber;
    return this;
  }

  public BadUser_HtmlTemplateComponent append$Change(CommonChangeDTO change) {
    this.change = change;
    return this;
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    // The localized message gets two arguments: the HTML-escaped user name as {0}, and a callback
    // that writes the issue link as {1} into the context the localizer passes to it.
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BadUser.A_VCS_user_{0}_had_tried_to_apply_command_from_VCS_commit_to_issue_{1}", builderContext, new Object[]{HtmlStringUtil.html(change.userName), new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext internalContext) {
        internalContext.appendIndent();
        internalContext.append("<a");
        internalContext.append(" href=\"");
        // The href is the issue's internal URL and the link text is its id, both escaped so that
        // issue data cannot break the markup.
        internalContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getInternalUrl(null, change.issue)));
        internalContext.append("\">");
        internalContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(change.issue, "Issue")).getId(change.issue)));
        internalContext.append("</a>");
        internalContext.appendNewLine();
      }
    }});
    builderContext.appendIndent();
    // The reason's description is resolved against the server of the first processor in
    // change.processors.
    builderContext.append(HtmlStringUtil.html(((NoUserReasonImpl) DnqUtils.getPersistentClassInstance(change.noUserReason, "NoUserReason")).getDescription(AssociationSemantics.getToOne(QueryOperations.getFirst(change.processors), "server"), change.noUserReason)));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // The child parameters wrap the one change in a single-element sequence under "changes".
    if (!(isForJabber)) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("changes", Sequence.<CommonChangeDTO>singleton(change));
      final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, a child kept from an earlier build is reused with fresh
      // parameters rather than replaced. With none, a standalone child with no parent, controller
      // or name is created.
      if (currentTemplateComponent != null) {
        String childTemplateName = "VcsChanges";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new VcsChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new VcsChanges_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Only a child that has a current component is registered with it, under its template name.
      childTemplateComponent.setRefName("VcsChanges");
      if (currentTemplateComponent != null) {
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Mirrors the child setup in renderTemplate but calls buildComponentTree, so that the component
   * tree matches what rendering produces. The two must stay in step if the child's name or
   * parameters change.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!(isForJabber)) {
      Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
      childTemplateParameters.put("changes", Sequence.<CommonChangeDTO>singleton(change));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "VcsChanges";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new VcsChanges_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new VcsChanges_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * The static accessors tolerate a null instance. Getters then return false or null, and setters
   * store nothing and return false or null. Otherwise a setter returns the value it stored.
   */
  public static boolean get$IsForJabber(BadUser_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.isForJabber;
    }
    return false;
  }

  public static boolean set$IsForJabber(BadUser_HtmlTemplateComponent instance, boolean value) {
    if (instance != null) {
      instance.isForJabber = value;
      return value;
    }
    return false;
  }

  public static CommonChangeDTO get$Change(BadUser_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.change;
    }
    return null;
  }

  public static CommonChangeDTO set$Change(BadUser_HtmlTemplateComponent instance, CommonChangeDTO value) {
    if (instance != null) {
      instance.change = value;
      return value;
    }
    return null;
  }
}
