/*
 * Renders an issue's VCS changes tab as a div that holds one yt-vcs-changes element and a script
 * calling window.mpsToAngularBridgeBootstrapVCSApp with the div's id, so the client can start from
 * the element's attributes. onEnter reads the "issue" template parameter and the current user,
 * then caches the issue's change processors, the promo flag and two ids in fields. renderTemplate
 * writes those fields out as attributes. The private status overloads rate the TeamCity, Upsource
 * and HostedVCS integrations by comparing each renderer's available processors with the cached
 * ones. Only onEnter fills the fields, so rendering relies on it having run first.
 */
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsMethods;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class VcsChangesWithReviews_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Processors attached to the issue. status(Iterable) intersects other processor sets with it,
   * and hasVisibleProcessors tests whether it yields a first element.
   */
  private Iterable<Entity> changesProcessors;
  /**
   * When false, status(String) returns null before any renderer lookup, so none of the three
   * integration statuses is computed.
   */
  private boolean canSeePromo;
  private String currentUserId;
  private String issueEntityId;
  public VcsChangesWithReviews_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, instName, templateParameters);
  }

  public VcsChangesWithReviews_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String instName) {
    super(null, parentTemplateComponent, instName);
  }

  public VcsChangesWithReviews_HtmlTemplateComponent(TemplateActionController actionController, String instName, Map<String, Object> templateParameters) {
    super(actionController, null, instName, templateParameters);
  }

  public VcsChangesWithReviews_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String instName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, instName, templateParameters);
  }

  public VcsChangesWithReviews_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "VcsChangesWithReviews", templateParameters);
  }

  public VcsChangesWithReviews_HtmlTemplateComponent() {
    super(null, null, "VcsChangesWithReviews");
  }

  /**
   * Caches per-render values taken from the "issue" parameter. The issue entity's id is
   * dereferenced, so a missing issue fails here rather than while the markup is written.
   */
  protected void onEnter() {
    changesProcessors = VcsMethods.getProcessors(((Entity) getTemplateParameters().get("issue")));
    canSeePromo = ((VcsIssueTab) (ServiceLocator.getBean("vcsIssueTab"))).canSeePromo(((Entity) getTemplateParameters().get("issue")));
    // The current user comes from the "currentUser" bean and its result is dereferenced directly,
    // so rendering needs get() to return a user.
    currentUserId = ((CurrentUserProvider) (ServiceLocator.getBean("currentUser"))).get().getId().toString();
    issueEntityId = ((Entity) getTemplateParameters().get("issue")).getId().toString();
  }

  protected void renderTemplate(Map<String, Object> params, TBuilderContext context) {

    // The refresh id and the div id are both derived from "vcsChangesTab", so a refresh targets
    // this div. When tryRenderHidden returns true, nothing else is written.
    String labeledHtmlId = ParameterUtil.getParameterString("vcsChangesTab");
    setRefreshElementId(labeledHtmlId);
    if (tryRenderHidden(params, context, labeledHtmlId)) {
      return;
    }
    context.appendIndent();
    context.append("<div");
    context.append(" id=\"");
    context.append(HtmlStringUtil.html(context.checkId("vcsChangesTab")));
    context.append("\"");
    context.append(" class=\"issueFsiTab\"");
    context.append(">");
    context.appendNewLine();
    context.increaseIndent();
    {
      context.appendIndent();
      context.append("<yt-vcs-changes");
      context.append(" class=\"yt-mps-vcs-changes\"");
      context.append(" baseurl=");
      context.append("\"");
      context.append(HtmlStringUtil.html(UrlUtil.getRootURI()));
      context.append("\"");
      context.append(" issueid=");
      context.append("\"");
      // issueid comes from the Issue persistent class's getId on the issue entity. It differs from
      // issueentityid, which is the entity store id cached in onEnter.
      context.append(HtmlStringUtil.html(DnqUtils.<IssueImpl>getPersistentClassInstance(((Entity) (context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))), "Issue").getId(((Entity) (context.getCurrentTemplateComponent().getTemplateParameters().get("issue"))))));
      context.append("\"");
      context.append(" issueentityid=");
      context.append("\"");
      context.append(HtmlStringUtil.html(issueEntityId));
      context.append("\"");
      context.append(" teamCityIStatus=");
      context.append("\"");
      // Each status attribute calls this component's status(String) with a renderer name. The name
      // is looked up in the "changeRenderers" bean and the lookup result is dereferenced.
      context.append(HtmlStringUtil.html(((VcsChangesWithReviews_HtmlTemplateComponent) context.getCurrentTemplateComponent()).status("TeamCity")));
      context.append("\"");
      context.append(" upsourceIStatus=");
      context.append("\"");
      context.append(HtmlStringUtil.html(((VcsChangesWithReviews_HtmlTemplateComponent) context.getCurrentTemplateComponent()).status("Upsource")));
      context.append("\"");
      context.append(" hostedVcsIStatus=");
      context.append("\"");
      context.append(HtmlStringUtil.html(((VcsChangesWithReviews_HtmlTemplateComponent) context.getCurrentTemplateComponent()).status("HostedVCS")));
      context.append("\"");
      context.append(" hasVisibleProcessors=");
      context.append("\"");
      // Prints true when the cached processors yield a non-null first element, and false
      // otherwise.
      context.append(HtmlStringUtil.html(!(EntityOperations.equals(QueryOperations.getFirst(((VcsChangesWithReviews_HtmlTemplateComponent) context.getCurrentTemplateComponent()).changesProcessors), null))));
      context.append("\"");
      context.append(" currentuserid=");
      context.append("\"");
      context.append(HtmlStringUtil.html(currentUserId));
      context.append("\"");
      context.append("/>");
      context.appendNewLine();
    }
    {
      context.appendIndent();
      context.append("<script");
      context.append(" type=");
      context.append("\"");
      context.append("text/javascript");
      context.append("\"");
      context.append(">");
      context.appendIndent();
      {
        context.appendIndent();
        // The argument must stay equal to the div id written above, since both use the literal
        // vcsChangesTab.
        context.append("window.mpsToAngularBridgeBootstrapVCSApp(\"vcsChangesTab\");");
        context.appendNewLine();
        context.appendNewLine();
      }
      context.append("</script>");
      context.appendNewLine();
    }
    context.decreaseIndent();
    context.appendIndent();
    context.append("</div>");
    context.appendNewLine();
  }

  /**
   * Returns null when the promo is hidden; otherwise it rates the named renderer's available
   * processors through the Iterable overload.
   */
  private IntegrationStatus status(String trackerName) {
    if (!(canSeePromo)) {
      return null;
    }
    return status(((ChangeRenderers) ServiceLocator.getBean("changeRenderers")).getByName(trackerName).availableProcessors());
  }

  /**
   * Checks in order: a processor shared with the issue gives ENABLED_FOR_PROJECT, else any
   * available processor gives KNOWN, else UNKNOWN. Example: available {A, B} with issue processors
   * {B} gives ENABLED_FOR_PROJECT; with issue processors {C} it gives KNOWN; with no available
   * processors it gives UNKNOWN.
   */
  private IntegrationStatus status(Iterable<Entity> processors) {
    if (!(QueryOperations.isEmpty(QueryOperations.intersect(processors, changesProcessors)))) {
      return IntegrationStatus.ENABLED_FOR_PROJECT;
    }
    if (!(QueryOperations.isEmpty(processors))) {
      return IntegrationStatus.KNOWN;
    }
    return IntegrationStatus.UNKNOWN;
  }

}
