/*
 * Renders one version-control change as an HTML table row with cells for the avatar, the user, the
 * date, the comment and a version link. Every step reads the "change" template parameter as a
 * CommonChangeDTO, so that parameter must be set before rendering. onEnter gives "odd" a default.
 * renderTemplate writes the markup, and doBuildComponentTree builds the nested UserInfo child
 * under the same conditions, so the component tree and the output stay in step. Cells and the link
 * get the "tc-attachable" class when the change has no source or its state is DETACHED.
 */
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;

import org.apache.commons.lang.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VcsChange_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The first four constructors hand the base class a parent component, an action controller or
   * both, passing null for whichever is not given.
   */
  public VcsChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public VcsChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public VcsChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public VcsChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no explicit template name, the component registers under "VcsChange" and has neither a
   * parent nor a controller.
   */
  public VcsChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsChange", templateParameters);
  }

  public VcsChange_HtmlTemplateComponent() {
    super(null, null, "VcsChange");
  }

  /**
   * The default is written only when "odd" is absent, so a value the caller supplied is kept; the
   * parameter map must therefore accept puts.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("odd") == null) {
      this.getTemplateParameters().put("odd", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id combines the labeled input name "c" with the change id, so each change gets its own
    // row element. checkId at the id attribute below receives the same arguments, so the refresh
    // target matches the id that is emitted.
    String renderingId = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id});
    this.setRefreshElementId(renderingId);
    // When tryRenderHidden returns true, nothing more is written for this change.
    if (!(tryRenderHidden(rootMap, builderContext, renderingId))) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("c"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      // The p0 attribute carries the change id converted to text by the typeConvertManager bean
      // and HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).id})));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The four cells appear only when the change has no source or its source is not removed;
      // otherwise only the empty tr with its attributes is written. doBuildComponentTree tests the
      // same condition.
      if (EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source, null) || !(EntityOperations.isRemoved(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source))) {
        builderContext.appendIndent();
        builderContext.append("<td class=\"tc-change-avatar ");
        if (((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.append("tc-attachable");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<img class=\"avatar\" src=\"");
        // Falls back to the guest user from userService when the change has no user. The same
        // conditional is evaluated twice, once to get the persistent User class and once as the
        // argument to getAvatarUrl.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((!(EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user, null)) ? ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user : ((UserService) ServiceLocator.getBean("userService")).getGuest())), "User")).getAvatarUrl(((!(EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user, null)) ? ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user : ((UserService) ServiceLocator.getBean("userService")).getGuest())))));
        builderContext.append("\" width=\"24\" height=\"24\"/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"tc-user ");
        if (((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.append("tc-attachable");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // A UserInfo child is added only for a change that has a user. A child left from an
        // earlier build is reused with the new parameters; otherwise a new one is created, and
        // either way it is registered on the parent under its template name.
        if (!(EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user, null))) {
          Object oldChildTemplateComponent;
          Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
          childTemplateParameters.put("user", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user);
          {
            TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
            if (parentTemplateComponent != null) {
              String templateName = "UserInfo";
              oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
              if (oldChildTemplateComponent == null) {
                oldChildTemplateComponent = new UserInfo_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
              } else {
                ((TemplateComponent) oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
              }
            } else {
              // With no current parent, the child is built standalone and is not added to any
              // parent.
              oldChildTemplateComponent = new UserInfo_HtmlTemplateComponent(null, null, null, childTemplateParameters);
            }
            ((TemplateComponent) oldChildTemplateComponent).setRefName("UserInfo");
            {
              if (parentTemplateComponent != null) {
                parentTemplateComponent.addChildTemplateComponent(((TemplateComponent) oldChildTemplateComponent).getTemplateName(), ((TemplateComponent) oldChildTemplateComponent));
              }
            }
            TemplateComponent.buildTemplateComponent(((TemplateComponent) oldChildTemplateComponent), builderContext);
          }
        }
        // With no noUserReason, the grey span shows the raw userName only when it is non-empty,
        // and it can appear next to the UserInfo child. With a reason, a hint combining the
        // userName and the localized reason text is passed through the wiki processor instead.
        if (EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, null)) {
          if (isNotEmpty(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userName)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"gText\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange._{0}", builderContext, new Object[]{HtmlStringUtil.html(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userName)});
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        } else {
          builderContext.appendIndent();
          builderContext.append(WebrWiki.getInstance().createProcessor(ChangeFormater.addHint(true, ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).userName, ((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNoUserFoundText())).processSafe(builderContext));
          builderContext.appendNewLine();
        }
        builderContext.appendIndent();
        builderContext.append("<span class=\"gText tc-date\">");
        // The change date is converted to the current user's time zone and printed with the
        // "humanDateTime" formatter in the localizer's locale.
        builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).date, ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).getGeneralProfile().getTimeZone()), DateFormats.INSTANCE.getFormatter("humanDateTime"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
        builderContext.append("</span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"");
        if (((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.append("tc-attachable");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // ChangeFormater builds the comment text for the change, and the issue-link processor
        // turns it into markup through processSafe.
        builderContext.append(IssueLinkProcessor.getInstance().createProcessor(ChangeFormater.formatCommentFor(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")))).processSafe(builderContext));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"tc-change-ver\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a class=\"");
        if (((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.append("tc-attachable");
        }
        builderContext.append("\" href=\"");
        // The href comes from the first processor of the change. It is fetched twice: once to get
        // the ChangesProcessor instance and once as the argument to getChangeHref.
        builderContext.append(HtmlStringUtil.html(((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).processors), "ChangesProcessor")).getChangeHref(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), QueryOperations.getFirst(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).processors))));
        builderContext.append("\" target=\"_blank\">");
        builderContext.append(HtmlStringUtil.html(((VcsChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDisplayVersion()));
        builderContext.append("&nbsp;");
        // The file count is shown only when it is zero or more. For example, files = 3 adds the
        // localized "_{0}_files" message with 3, while files = -1 adds nothing after the nbsp.
        if (((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).files >= 0) {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChange._{0}_files", builderContext, new Object[]{((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).files});
        }
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
      // The row is closed whether or not the cells were written.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the component tree without writing markup. Its conditions must stay identical to those
   * in renderTemplate, so that the UserInfo child exists exactly when the render path expects it.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source, null) || !(EntityOperations.isRemoved(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).source))) {
      if (!(EntityOperations.equals(((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user, null))) {
        Object oldChildTemplateComponent;
        Map<String, Object> childTemplateParameters = TemplateComponent.newParamsMap();
        childTemplateParameters.put("user", ((CommonChangeDTO) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).user);
        {
          TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
          if (parentTemplateComponent != null) {
            String templateName = "UserInfo";
            oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
            if (oldChildTemplateComponent != null) {
              ((TemplateComponent) oldChildTemplateComponent).setTemplateParameters(childTemplateParameters);
            } else {
              oldChildTemplateComponent = new UserInfo_HtmlTemplateComponent(parentTemplateComponent, templateName, childTemplateParameters);
            }
            parentTemplateComponent.addChildTemplateComponent(((TemplateComponent) oldChildTemplateComponent).getTemplateName(), ((TemplateComponent) oldChildTemplateComponent));
          } else {
            oldChildTemplateComponent = new UserInfo_HtmlTemplateComponent(childTemplateParameters);
          }
          // buildComponentTree recurses into the child's own tree, in the same way that
          // buildTemplateComponent does during rendering.
          TemplateComponent.buildComponentTree(((TemplateComponent) oldChildTemplateComponent), builderContext);
        }
      }
    }
  }

  /**
   * True when the change has no source or its state equals VcsChangeImpl.DETACHED. The result
   * decides whether the avatar cell, the user cell, the comment cell and the version link get the
   * "tc-attachable" class.
   */
  private boolean attachable() {
    return (EntityOperations.equals(((CommonChangeDTO) this.getTemplateParameters().get("change")).source, null) || ((CommonChangeDTO) this.getTemplateParameters().get("change")).state == VcsChangeImpl.DETACHED);
  }

  /**
   * Cuts the version to its first 8 characters, so a 40-character revision shows as 8 and "1234"
   * stays unchanged. The version must be non-null, because length() is called on it directly.
   */
  private String getDisplayVersion() {
    String version = ((CommonChangeDTO) this.getTemplateParameters().get("change")).version;
    final int MAX_VERSION_LENGTH = 8;

    if (version.length() > MAX_VERSION_LENGTH) {
      return StringUtils.substring(version, 0, MAX_VERSION_LENGTH);
    } else {
      return version;
    }
  }

  /**
   * Builds the localized "user could not be found" text. The reason description is resolved with
   * the "server" link of the first processor of the change, together with the noUserReason entity.
   */
  private String getNoUserFoundText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityChange_TemplateController.YouTrack_user_could_not_be_found_Reason_{0}", new Object[]{((NoUserReasonImpl) DnqUtils.getPersistentClassInstance(((CommonChangeDTO) this.getTemplateParameters().get("change")).noUserReason, "NoUserReason")).getDescription(AssociationSemantics.getToOne(QueryOperations.getFirst(((CommonChangeDTO) this.getTemplateParameters().get("change")).processors), "server"), ((CommonChangeDTO) this.getTemplateParameters().get("change")).noUserReason)});
  }

  /**
   * Returns false for null and for "", and true for anything else, including whitespace-only text
   * such as " ".
   */
  public static boolean isNotEmpty(String inString) {
    return inString != null && inString.length() > 0;
  }

}
