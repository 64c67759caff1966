/*
 * Gives "VcsServer" entities their persistent-class behaviour: new entities start enabled, the url
 * is trimmed before each flush, and fetching goes through process or processAsync. Both pick the
 * server's enabled changes processors that are not in archived projects, then pass them to
 * doProcess. Calls go through the instance registered by run() under "VcsServer", looked up with
 * DnqUtils.getPersistentClassInstance. Five methods here only null-check the entity and then throw
 * UnsupportedOperationException, so that instance has to provide them. The class also maps a
 * commit author, found by e-mail or by Hub VCS username, to a single user, returning a pair of
 * user and no-user reason.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.HubUuidResolver;
import jetbrains.youtrack.core.scheduling.SchedulingOptions;
import jetbrains.youtrack.customfields.ring.AssigneeFieldLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcsServerImpl extends BasePersistentClassImpl {
  private final static String entityType = "VcsServer";
  public static final int CHANGES_BULK_SIZE = 100;
  protected static Log log = LogFactory.getLog(VcsServerImpl.class);

  /**
   * Registers this object under "VcsServer", so every getPersistentClassInstance lookup for that
   * type, including the static constructor(), resolves to it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(entityType, this);
  }

  protected Entity _constructor(String typeName) {
    Entity created = super._constructor(typeName);
    // Every newly created server is enabled by default.
    PrimitiveAssociationSemantics.set(created, "enabled", true, Boolean.class);
    return created;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Runs on each flush, so a url saved with surrounding spaces is stored trimmed; a null url
    // stays null because trim() is null-safe.
    PrimitiveAssociationSemantics.set(entity, "url", trim(PrimitiveAssociationSemantics.get(entity, "url", String.class, null)), String.class);
  }

  public CommonChangeDTO getChange(final Iterable<Entity> processors, String revision, final Entity vcsentity) {
    if (EntityOperations.equals(vcsentity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Compares the last fetch start with the minimum cron interval for hosted instances to decide
   * whether another fetch may begin.
   */
  public boolean isNextFetchAllowed(Entity vcsentity) {
    return SchedulingOptions.isNextCronJobAllowed((Long) PrimitiveAssociationSemantics.get(vcsentity, "lastFetchStart", null), SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack());
  }

  public String getProjectHref(String projectId, Entity vcsentity) {
    if (EntityOperations.equals(vcsentity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Unlike processAsync, this synchronous path does not check isEnabled before processing.
   */
  public void process(Iterable<Entity> cps, Entity vcsentity) {
    // The fetch start time is stamped and flushed before doProcess runs, so isNextFetchAllowed
    // sees this run even while it is still in progress.
    PrimitiveAssociationSemantics.set(vcsentity, "lastFetchStart", System.currentTimeMillis());
    DnqUtils.getCurrentTransientSession().flush();
    ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).doProcess(false, ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).getLegibleProcessors(cps, vcsentity), vcsentity);
  }

  public void processAsync(Iterable<Entity> cps, Entity vcsentity) {
    // A disabled server logs a warning and returns without touching any processor.
    if (!(((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).isEnabled(vcsentity))) {
      if (log.isWarnEnabled()) {
        log.warn("This method should not have been invoked since the integration is disabled");
      }
      return;
    }
    ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).doProcess(true, ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).getLegibleProcessors(cps, vcsentity), vcsentity);
  }

  /**
   * A null cps means all processors linked to this server. A given list is rejected as a whole if
   * any member is linked elsewhere, and the message lists those members' log prefixes joined by
   * commas.
   */
  public Iterable<Entity> getLegibleProcessors(Iterable<Entity> cps, Entity vcsentity) {
    if (cps == null) {
      cps = QueryOperations.query(null, "ChangesProcessor", new LinkEqual("server", vcsentity));
    } else {
      final Iterable<Entity> alien = QueryOperations.query(cps, "ChangesProcessor", new UnaryNot(new LinkEqual("server", vcsentity)));
      if (!(QueryOperations.isEmpty(alien))) {
        throw new IllegalArgumentException("Some of the changes processors does not belong to this server: " + IterableUtils.join(Sequence.fromIterable(alien).select(new ISelector<Entity, String>() {
          public String select(Entity entity) {
            return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(entity, "ChangesProcessor")).getLogPrefix(entity);
          }
        }), ","));
      }
    }
    // Keeps only processors that are enabled and whose project is not archived, then copies them
    // into a list. For example, with three processors, one disabled and one in an archived
    // project, only the third is returned.
    return Sequence.fromIterable(QueryOperations.query(cps, "ChangesProcessor", new And(new PropertyEqual("enabled", Boolean.TRUE), new UnaryNot(new LinksEqualDecorator("project", new PropertyEqual("archived", Boolean.TRUE), "Project"))))).toListSequence();
  }

  protected void doProcess(boolean async, Iterable<Entity> cps, Entity vcsentity) {
    if (EntityOperations.equals(vcsentity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean shouldResetClient(Entity vcsentity) {
    if (EntityOperations.equals(vcsentity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isEnabled(Entity vcsentity) {
    if (EntityOperations.equals(vcsentity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Looks users up by exact e-mail match, then casts the reason side of the private resolver's
   * result to NoUserReason.
   */
  public Tuples._2<Entity/*YouTrackRoles.User*/, Entity/*YouTrackRoles.NoUserReason*/> resolveUser(String email, Entity cp, Entity noUserError, Entity multiUsersError, Entity vcsentity) {
    final Iterable<Entity> users = QueryOperations.query(null, "User", new PropertyEqual("email", email));
    Tuples._2<Entity, Entity> r = ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).resolveUser(users, cp, noUserError, multiUsersError, vcsentity);
    return MultiTuple.<Entity, Entity>from(r._0(), DnqUtils.cast(r._1(), "NoUserReason"));
  }

  /**
   * Returns either a single user with a null reason, or a null user with the matching error passed
   * in by the caller.
   */
  private Tuples._2<Entity/*YouTrackRoles.User*/, Entity/*YouTrackRoles.NoUserReason*/> resolveUser(Iterable<Entity> users, Entity cp, Entity noUserError, Entity multiUsersError, Entity vcsentity) {
    if (QueryOperations.isEmpty(users)) {
      return MultiTuple.<Entity, Entity>from(DnqUtils.cast(null, "User"), noUserError);
    }
    // Skipping one element and finding more means at least two candidates. For example, if two
    // users share an e-mail and only one is in the project's assignee bundle, that one is
    // returned.
    if (!(QueryOperations.isEmpty(QueryOperations.skip(users, 1)))) {
      users = ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).findRelevantUsers(cp, users, vcsentity);
      // An ambiguity that narrowing cannot settle, because no candidates or still two or more
      // remain, is reported with multiUsersError.
      if (QueryOperations.isEmpty(users) || !(QueryOperations.isEmpty(QueryOperations.skip(users, 1)))) {
        return MultiTuple.<Entity, Entity>from(DnqUtils.cast(null, "User"), multiUsersError);
      }
    }
    return MultiTuple.<Entity, Entity>from(QueryOperations.getFirst(users), DnqUtils.cast(null, "NoUserReason"));
  }

  /**
   * Resolves by VCS username through the Hub resolver, using Hub-specific reasons for none or
   * several matches.
   */
  public Tuples._2<Entity/*YouTrackRoles.User*/, Entity/*YouTrackRoles.NoUserReason*/> resolveInHub(Entity cp, String vcsName, Entity vcsentity) {
    Iterable<Entity> users;
    try {
      users = (((HubUuidResolver) ServiceLocator.getBean("hubUuidResolver")).findUsersByVcsUsername(vcsName));
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Error while looking up a vcs user [" + vcsName + "] in hub", e);
      }
      return MultiTuple.<Entity, Entity>from(DnqUtils.cast(null, "User"), NoUserReasonImpl.HUB_ERROR_FORCE_SYNC.get());
    }
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsentity, "VcsServer")).resolveUser(users, cp, NoUserReasonImpl.HUB_NULL_USER.get(), NoUserReasonImpl.HUB_MULTIPLE_USERS.get(), vcsentity);
  }

  /*
    Narrows ambiguous matches down to the users of the project's assignee field bundle, if there is one
  */
  protected Iterable<Entity> findRelevantUsers(Entity cp, Iterable<Entity> users, Entity vcsentity) {
    // The bundle is taken from the changes processor's project.
    Entity bundle = ((AssigneeFieldLocator) ServiceLocator.getBean("assignneFieldLocator")).getAssigneeFieldBundle(AssociationSemantics.getToOne(cp, "project"));
    if (!EntityOperations.equals(bundle, null)) {
      return QueryOperations.intersect(users, ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle));
    }
    // With no bundle the candidates are returned unchanged, so the caller still sees the
    // ambiguity.
    return users;
  }

  /**
   * Creates the entity through the registered instance, so overridden _constructor logic and the
   * enabled default apply.
   */
  public static Entity constructor() {
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(null, entityType))._constructor(entityType);
  }

  public static String trim(String s) {
    return s == null ? null : s.trim();
  }
}
