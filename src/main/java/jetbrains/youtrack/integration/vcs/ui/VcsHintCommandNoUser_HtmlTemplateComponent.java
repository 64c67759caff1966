/*
 * Writes a hint about the commands in a change's comment, reading the CommonChangeDTO held in the
 * "change" parameter. Three cases are checked in order. No commands gives one message. Any command
 * execution marked as an error gives an italic heading, a line break and a detail line. Otherwise
 * a success message is written. The detail line explains a failed user lookup from the change's
 * noUserReason when one is set, and otherwise points at the highlighted part of the command. Every
 * message is fetched through the "localizer" bean and written into the context.
 */
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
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

public class VcsHintCommandNoUser_HtmlTemplateComponent extends TemplateComponent {
  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, instName, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName) {
    super(null, parentTemplateComponent, instName);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateActionController actionController, String instName, Map<String, Object> templateParameters) {
    super(actionController, null, instName, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, instName, templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsHintCommandNoUser", templateParameters);
  }

  public VcsHintCommandNoUser_HtmlTemplateComponent() {
    super(null, null, "VcsHintCommandNoUser");
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {

    // hasCommands is tested first, so a change without commands never reaches the error check,
    // even if it has execution records.
    if (!(((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).hasCommands())) {
      context.appendIndent();
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.This_change_s_comment_does_not_contain_any_command", context);
      }
      /* This change's comment does not contain any command */
      context.appendNewLine();
    } else if (Sequence.fromIterable(((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).commandExecutionInfos).any(new IWhereFilter<CommandExecutionInfo>() {
      public boolean accept(CommandExecutionInfo it) {
        return it.getIsError();
      }
    })) {
      context.appendIndent();
      context.append("<i>");
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.What_s_wrong_with_the_user_name_and_command", context);
      }
      /* What's wrong with the user name and command */
      context.append("</i>");
      context.appendNewLine();
      // The line break separates the italic heading from the detail message written next.
      context.appendIndent();
      context.append("<br/>");
      context.appendNewLine();
      // A non-null noUserReason selects the internal-error message instead of the generic command
      // failure text.
      if (!(EntityOperations.equals(((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).noUserReason, null))) {
        // The reason's description comes from the NoUserReason persistent class, given the
        // "server" link of the change's first processor and the reason itself. It is HTML-escaped
        // and placed as argument {0}.
        context.appendIndent();
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.Could_not_resolve_user_due_to_an_internal_error_code_{0}_Please_contact_YouTrack_support", context, new Object[]{
                  HtmlStringUtil.html(DnqUtils.<NoUserReasonImpl>getPersistentClassInstance(((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).noUserReason, "NoUserReason").getDescription(AssociationSemantics.getToOne(QueryOperations.getFirst(((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).processors), "server"), ((CommonChangeDTO) (context.getCurrentTemplateComponent().getTemplateParameters().get("change"))).noUserReason))
          });
        }
        context.appendNewLine();
      } else {
        // With errors but no noUserReason, the message points the reader to hover over the red
        // part of the command.
        context.appendIndent();
        {
          ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.Could_not_apply_the_command_you_specified_Hover_the_mouse_over_the_red_part_of_the_command_to_get_more_details", context);
        }
        /* Could not apply the command you specified. Hover the mouse over the red part of the command to get more details */
        context.appendNewLine();
      }
    } else {
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("VcsHintCommandNoUser.The_command_you_specified_was_successfully_applied", context);
      }
      /* The command you specified was successfully applied */
    }
  }

}
