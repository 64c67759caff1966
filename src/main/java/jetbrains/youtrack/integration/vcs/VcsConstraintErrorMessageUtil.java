/*
 * Builds the localized message for a constraint error that lists the VCS changes a user authored.
 * Each change becomes its version followed by its issue's id in parentheses, the entries are
 * joined with commas, and hasMore picks the message key that adds that more changes exist than
 * were listed.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VcsConstraintErrorMessageUtil {
  /**
   * Lists each linked change as "version (issue id)"; hasMore adds that there are more.
   */
  public static String createReportAboutVcsChanges(Iterable<Entity> linked, boolean hasMore) {
    // Example: changes of versions abc on PRJ-1 and def on PRJ-2 give "abc (PRJ-1), def (PRJ-2)",
    // which is passed as the {0} argument of the message.
    String changes = IterableUtils.join(Sequence.fromIterable(linked).select(new ISelector<Entity, String>() {
      public String select(Entity change) {
        Entity issue = AssociationSemantics.getToOne(change, "issue");
        // The id is read through the Issue persistent class instance registered for the change's
        // linked issue.
        return PrimitiveAssociationSemantics.get(change, "version", String.class, null) + " (" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + ")";
      }
    }), ", ");
    // The localizer is looked up from the service locator on every call rather than held in a
    // field.
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    return (hasMore ?
        localizer.localizedMsg("VcsConstraintErrorMessageUtil.User_is_the_author_of_VCS_changes_{0}_and_more", changes) :
        localizer.localizedMsg("VcsConstraintErrorMessageUtil.User_is_the_author_of_VCS_changes_{0}", changes));
  }

  /**
   * Only the static method is meant to be used, so no instance is created.
   */
  private VcsConstraintErrorMessageUtil() {
  }
}
