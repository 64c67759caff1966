/*
 * Looks up the processors and stored changes of an issue and finds a change by version across the
 * servers behind the issue's project. findChange groups the project's processors by server, asks
 * each server once, and marks the first change found through prepareToAttach.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VcsMethods {
  public static Iterable<Entity> getChanges(Entity issue) {
    return QueryOperations.query(null, "VcsChange", new LinkEqual("issue", issue));
  }

  /**
   * Asks each server behind the processors of the issue's project for the version, and returns
   * the first change found, prepared to be attached, or null.
   */
  public static CommonChangeDTO findChange(Entity issue, String version) {
    // The LinkedHashMap keeps servers in the order their first processor came from the query.
    // Example: processors A and B on server S1 and C on S2 give S1 to [A, B] and S2 to [C], and S2
    // is asked only if S1 returns nothing.
    Map<Entity, List<Entity>> processorsByServer = new LinkedHashMap<Entity, List<Entity>>();
    for (Entity cp : getProcessors(issue)) {
      processorsByServer.computeIfAbsent(AssociationSemantics.getToOne(cp, "server"), server -> new ArrayList<Entity>()).add(cp);
    }
    for (Map.Entry<Entity, List<Entity>> e : processorsByServer.entrySet()) {
      CommonChangeDTO dto = ((VcsServerImpl) DnqUtils.getPersistentClassInstance(e.getKey(), "VcsServer")).getChange(e.getValue(), version, e.getKey());
      // A null result means that server has no change of the version, so the next server is tried.
      if (dto != null) {
        prepareToAttach(dto, issue);
        return dto;
      }
    }
    // Also reached when the project has no processors, since the map is then empty.
    return null;
  }

  public static void prepareToAttach(CommonChangeDTO dto, Entity issue) {
    dto.issue = issue;
    dto.state = VcsChangeImpl.MANUALLY_ATTACHED;
  }

  /**
   * Mails about failed commands go out unless the user's profile turned them off.
   */
  public static boolean isCCCNotificationsEnabled(Entity profile) {
    return !(PrimitiveAssociationSemantics.get(profile, "disableCCCNotifications", Boolean.class, false));
  }

  public static boolean canHaveVcsChanges(Entity issue) {
    // True when at least one processor is linked to the issue's project.
    return !(QueryOperations.isEmpty(getProcessors(issue)));
  }

  public static Iterable<Entity> getProcessors(Entity issue) {
    // Processors are matched by the issue's project link, so every issue of one project gets the
    // same processors.
    return QueryOperations.query(null, "ChangesProcessor", new LinkEqual("project", AssociationSemantics.getToOne(issue, "project")));
  }

  private VcsMethods() {
  }
}
