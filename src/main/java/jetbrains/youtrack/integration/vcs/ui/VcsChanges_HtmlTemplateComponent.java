/*
 * Renders the changes passed in the "changes" parameter inside a wrapper div. A deferred script
 * appends a link to the tc.css stylesheet into the page head. Then it writes either a localized
 * message, when the list is empty, or a table with one VcsChange child per change, sorted by date.
 * Each child is named from "tc" plus the change's version, so a child kept from an earlier build
 * is reused and only gets fresh parameters. doBuildComponentTree repeats the same sort, naming and
 * parameter setup without writing markup, so the two methods must stay in step for children to
 * match between builds.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class VcsChanges_HtmlTemplateComponent extends TemplateComponent {
  public VcsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, instName, templateParameters);
  }

  public VcsChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName) {
    super(null, parentTemplateComponent, instName);
  }

  public VcsChanges_HtmlTemplateComponent(TemplateActionController actionController, String instName, Map<String, Object> templateParameters) {
    super(actionController, null, instName, templateParameters);
  }

  public VcsChanges_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, instName, templateParameters);
  }

  public VcsChanges_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsChanges", templateParameters);
  }

  public VcsChanges_HtmlTemplateComponent() {
    super(null, null, "VcsChanges");
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {

    // The id is derived from "id" and the full labeled input name for "tc". checkId below gets the
    // same pair, so the refresh id and the rendered id agree.
    String labeledHtmlId = ParameterUtil.getParameterString("id", context.getCurrentTemplateComponent().getFullLabeledInputName("tc"));
    setRefreshElementId(labeledHtmlId);
    if (tryRenderHidden(params, context, labeledHtmlId)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" cn=");
    context.append("\"");
    // cn holds the ref path for the "tc" reference, the same ref name given to each child below.
    context.append(context.getCurrentTemplateComponent().getRefPath("tc"));
    context.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(context);
    context.append(" id=");
    context.append("\"");
    context.append(HtmlStringUtil.html(context.checkId("id", context.getCurrentTemplateComponent().getFullLabeledInputName("tc"))));
    context.append("\"");
    context.append(" class=\"tc-changes-wrp\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    {
      context.appendIndent();
      context.append("<script");
      context.append(" type=");
      context.append("\"");
      context.append("text/javascript");
      context.append("\"");
      context.append(LinkUtil.DEFER_STRING);
      context.append(">");
      context.appendIndent();
      {
        context.appendIndent();
        context.append("var url = \"");
        // The resource URI is escaped as a JavaScript string literal before it goes into the
        // script. Each rendered copy of this markup appends its own link element to the head.
        context.append(JsStringUtil.stringLiteral(UrlUtil.getResourceUri("jetbrains/youtrack/integration/vcs/ui/css/tc.css")));
        context.append("\";");
        context.appendNewLine();
        context.appendIndent();
        context.append("$(\"head\").append(\"<link type='text/css' rel='stylesheet' href='\" + url + \"'/>\");");
        context.appendNewLine();
        context.appendNewLine();
      }
      context.append("</script>");
      context.appendNewLine();
    }
    // With an empty list only the localized message is written, with no table and no children.
    // doBuildComponentTree likewise creates no children in that case.
    if (Sequence.fromIterable((Iterable<CommonChangeDTO>) context.getCurrentTemplateComponent().getTemplateParameters().get("changes")).isEmpty()) {
      {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TeamcityChanges.There_re_no_related_changes_reported_by_TeamCity", context);
      }
      /* There're no related changes reported by TeamCity */
    } else {
      {
        context.appendIndent();
        context.append("<table");
        context.append(" class=\"tc-changes\"");
        context.append(">");
        context.appendNewLine();
        context.increaseIndent();
        {
          // newest changes first
          Iterable<CommonChangeDTO> sortedChanges = Sequence.fromIterable((Iterable<CommonChangeDTO>) context.getCurrentTemplateComponent().getTemplateParameters().get("changes")).sort(new ISelector<CommonChangeDTO, Comparable<?>>() {
            public Comparable<?> select(CommonChangeDTO it) {
              return it.date;
            }
          }, false);
          // Changes are visited in sorted order, and each one writes one indented child inside the
          // table.
          for (CommonChangeDTO change : sortedChanges) {
            context.appendIndent();
            {
              // Each child receives the shared issue and its own change. A fresh map is built per
              // change, so children never share a parameter map.
              Map<String, Object> childParams = TemplateComponent.newParamsMap();
              childParams.put("issue", ((Entity) (context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
              childParams.put("change", change);
              TemplateComponent childComponent = null;
              {
                TemplateComponent parentComponent = context.getCurrentTemplateComponent();
                if (null != parentComponent) {
                  // The name is derived from "tc" and change.version. Two changes with the same
                  // version get the same name and are registered under one key.
                  String childTemplateName = ParameterUtil.getParameterString("tc", change.version);
                  // A child from the previous build with this name is reused as the same object,
                  // and only its parameters are replaced.
                  childComponent = context.getOldChildTemplateComponent(childTemplateName);
                  if (null == childComponent) {
                    childComponent = new VcsChange_HtmlTemplateComponent(parentComponent, childTemplateName, childParams);
                  } else {
                    childComponent.setTemplateParameters(childParams);
                  }
                } else {
                  // Without a current component the child is built detached, with no controller,
                  // parent or instance name.
                  childComponent = new VcsChange_HtmlTemplateComponent(null, null, null, childParams);
                }
              }
              // The ref name and call parameter repeat the two parts the child name was derived
              // from.
              childComponent.setRefName("tc");
              childComponent.setCallParam(change.version);
              TemplateComponent parent = context.getCurrentTemplateComponent();
              if (null != parent) {
                // Registration happens before building, under the child's template name, so
                // getOldChildTemplateComponent can find it on a later build.
                parent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
              }
              // Builds the child and writes its markup into the same context, inside this table.
              TemplateComponent.buildTemplateComponent(childComponent, context);
            }
            context.appendNewLine();
          }
        }
        context.decreaseIndent();
        context.appendIndent();
        context.append("</table>");
        context.appendNewLine();
      }
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  /**
   * Mirrors renderTemplate's child loop without markup: same sort, same names and same parameters,
   * so the tree built here matches the one rendered. It does not set a ref name or call parameter.
   * It registers the child with the parent in both the reuse and the create case, and it uses the
   * parameters-only constructor when there is no current component.
   */
  protected void doBuildComponentTree(Map<String, Object> params, TBuilderContext context) {
    if (!(Sequence.fromIterable((Iterable<CommonChangeDTO>) context.getCurrentTemplateComponent().getTemplateParameters().get("changes")).isEmpty())) {
      Iterable<CommonChangeDTO> sortedChanges = Sequence.fromIterable((Iterable<CommonChangeDTO>) context.getCurrentTemplateComponent().getTemplateParameters().get("changes")).sort(new ISelector<CommonChangeDTO, Comparable<?>>() {
        public Comparable<?> select(CommonChangeDTO it) {
          return it.date;
        }
      }, false);
      for (CommonChangeDTO change : sortedChanges) {
        Map<String, Object> childParams = TemplateComponent.newParamsMap();
        childParams.put("issue", ((Entity) (context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
        childParams.put("change", change);
        TemplateComponent childComponent = null;
        {
          TemplateComponent parentComponent = context.getCurrentTemplateComponent();
          if (null != parentComponent) {
            String childTemplateName = ParameterUtil.getParameterString("tc", change.version);
            childComponent = context.getOldChildTemplateComponent(childTemplateName);
            if (null != childComponent) {
              childComponent.setTemplateParameters(childParams);
            } else {
              childComponent = new VcsChange_HtmlTemplateComponent(parentComponent, childTemplateName, childParams);
            }
            parentComponent.addChildTemplateComponent(childComponent.getTemplateName(), childComponent);
          } else {
            childComponent = new VcsChange_HtmlTemplateComponent(childParams);
          }
        }
        // Recurses so each child builds its own subtree.
        TemplateComponent.buildComponentTree(childComponent, context);
      }
    }
  }

}
