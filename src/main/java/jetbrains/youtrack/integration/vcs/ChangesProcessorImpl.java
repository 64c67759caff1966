package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

/**
 * Behaviour for "ChangesProcessor" entities, which each method takes as its last argument. A
 * processor links one project to one server. getChangeHref only checks the entity and throws, so
 * it works only through the instance registered for the entity's own type.
 */
public class ChangesProcessorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ChangesProcessor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String typeName) {
    return super._constructor(typeName);
  }

  /**
   * The stored change as a DTO seen through this processor, which comes first among its
   * processors.
   */
  public CommonChangeDTO toDto(Entity change, Entity cp) {
    CommonChangeDTO dto = new CommonChangeDTO();
    dto.source = change;
    dto.id = change;
    dto.issue = AssociationSemantics.getToOne(change, "issue");
    dto.processors = withFirst(cp, AssociationSemantics.getToMany(change, "processors"));
    dto.user = AssociationSemantics.getToOne(change, "user");
    dto.noUserReason = AssociationSemantics.getToOne(change, "noUserReason");
    dto.noHubUserReason = AssociationSemantics.getToOne(change, "noHubUserReason");
    dto.userName = PrimitiveAssociationSemantics.get(change, "userName", String.class, null);
    dto.comment = PrimitiveAssociationSemantics.getBlobAsString(change, "comment");
    dto.version = PrimitiveAssociationSemantics.get(change, "version", String.class, null);
    dto.branch = PrimitiveAssociationSemantics.get(change, "branch", String.class, null);
    dto.date = (Long) PrimitiveAssociationSemantics.get(change, "date", null);
    dto.files = PrimitiveAssociationSemantics.get(change, "files", Integer.class, null);
    dto.state = PrimitiveAssociationSemantics.get(change, "state", Byte.class, null);
    dto.commandExecutionInfos = ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(change, "VcsChange")).getCommandExecutionInfos(change);
    return dto;
  }

  /**
   * Stores the change for the issue through this processor, or returns null when the issue
   * already has a change of that version. A change attached by processing then runs the commands
   * of its comment.
   */
  public Entity addChange(CommonChangeDTO dto, Entity issue, Entity cp) {
    if (!(QueryOperations.isEmpty(QueryOperations.query(null, "VcsChange", new And(new LinkEqual("issue", issue), new PropertyEqual("version", dto.version)))))) {
      return null;
    }
    dto.issue = issue;
    dto.processors = withFirst(cp, dto.processors);
    Entity change = VcsChangeImpl.constructor(dto);
    if (dto.state == VcsChangeImpl.DEFAULT) {
      ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(change, "VcsChange")).executeCommands(dto.user, change);
    }
    return change;
  }

  /**
   * The user must be allowed to read the processor's project and, where the processor is visible
   * to some groups only, be in one of them.
   */
  public boolean isAccessible(final Entity user, Entity cp) {
    if (!(Permission.READ_PROJECT.isPermitted(user, AssociationSemantics.getToOne(cp, "project")))) {
      return false;
    }
    Iterable<Entity> groups = AssociationSemantics.getToMany(cp, "visibleForGroups");
    return QueryOperations.isEmpty(groups) || Sequence.fromIterable(groups).any(new IWhereFilter<Entity>() {
      public boolean accept(Entity group) {
        return UserGroupImpl.contains(group, user);
      }
    });
  }

  public String getLogPrefix(Entity cp) {
    return cp.getType() + "[" + cp.toIdString() + "] of " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "project"), "shortName", String.class, null);
  }

  public String getChangeHref(CommonChangeDTO change, Entity cp) {
    if (EntityOperations.equals(cp, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  private static List<Entity> withFirst(Entity first, Iterable<Entity> others) {
    List<Entity> result = new ArrayList<Entity>();
    result.add(first);
    for (Entity e : Sequence.fromIterable(others)) {
      if (!(result.contains(e))) {
        result.add(e);
      }
    }
    return result;
  }

  public static Entity constructor() {
    return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
