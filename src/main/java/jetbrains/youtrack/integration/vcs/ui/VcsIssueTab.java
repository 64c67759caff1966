/*
 * Defines the VCS tab of an issue page. The tab is shown when the issue can hold VCS changes or
 * when the current user may see the promo, which means leading the issue's project or being in the
 * issue's assignee bundle. Its label is HTML that uses the localized title as both tooltip and
 * text, followed by a counter of the issue's changes.
 */
package jetbrains.youtrack.integration.vcs.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.plugins.IssueTab;
import jetbrains.charisma.plugins.SuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsMethods;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class VcsIssueTab extends IssueTab {
  public VcsIssueTab() {
    super();
  }

  public boolean showTab(final Entity issue) {
    return VcsMethods.canHaveVcsChanges(issue) || canSeePromo(issue);
  }

  /**
   * The project leader is checked first; otherwise only a user-type assignee field whose bundle
   * contains the current user grants the promo.
   */
  public boolean canSeePromo(final Entity issue) {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    // eq tolerates a project with no leader, but if there is also no current user, null equals
    // null and the check passes.
    if (eq(AssociationSemantics.getToOne(project, "leader"), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())) {
      return true;
    }
    Entity assigneeField = ((SuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project);
    // A missing assignee field, or one of another field type, yields false instead of a cast.
    if (!EntityOperations.equals(assigneeField, null) && DnqUtils._instanceOf(assigneeField, "UserProjectCustomField")) {
      UsersBundleImpl bundle = (UsersBundleImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "UsersBundle"), "UsersBundle");
      return QueryOperations.contains(bundle.getUsers(DnqUtils.cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(assigneeField, "ProjectCustomField")).getBundle(assigneeField), "UsersBundle")), ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
    }
    return false;
  }

  public String getName(final Entity issue) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext cx) {
        cx.appendIndent();
        cx.append("<div title=\"");
        // The title is HTML-escaped because it goes into an attribute value and into element text,
        // and getTitleKey comes from IssueTab.
        cx.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(VcsIssueTab.this.getTitleKey(), new Object[0])));
        cx.append("\">");
        cx.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(VcsIssueTab.this.getTitleKey(), new Object[0])));
        cx.append("<span class=\"ring-tabs__btn__counter\">");
        // The counter is the size of the VcsMethods.getChanges result for this issue, so three
        // changes render as a span holding 3.
        cx.append(HtmlStringUtil.html(QueryOperations.getSize(VcsMethods.getChanges(issue))));
        cx.append("</span></div>");
        cx.appendNewLine();
      }
    }, false);
  }

  // Null-safe equality check
  private static boolean eq(Object a, Object b) {
    // When a is null the result is true only if b is null too.
    return a != null ? a.equals(b) : a == b;
  }
}
