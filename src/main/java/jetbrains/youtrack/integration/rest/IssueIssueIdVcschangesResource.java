/*
 * Serves the REST endpoints for one issue's version-control changes: it lists them, fetches one,
 * and attaches or detaches them. Each endpoint first requires a logged-in user. It then resolves
 * the issue through getIssue, or getIssueForUpdate for POST, which throws not-found or forbidden
 * before any change is read. Single changes are further gated by checkProcessorIsAccessible. Every
 * reply is built by createBean, which loads processor details only when the fields parameter asks
 * for them. POST writes through the current transient session and flushes it before building its
 * reply.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.VcsChangeImpl;
import jetbrains.youtrack.integration.vcs.VcsMethods;

@Path("/issue/{issueId}/vcschanges")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class IssueIssueIdVcschangesResource implements Resource {

  public IssueIssueIdVcschangesResource() {
  }

  @GET
  @Produces({"application/json"})
  public List<Change> get(@PathParam("issueId") final String issueId, @QueryParam("fields") final String fields, @QueryParam("query") String query) {
    IsLoggedInSecurityConstraint.check();
    final Entity issue = this.getIssue(issueId);
    return Sequence.<Entity>fromIterable(VcsMethods.getChanges(issue)).<Change>select(new ISelector<Entity, Change>() {
      public Change select(Entity it) {
        return IssueIssueIdVcschangesResource.this.createBean(it, fields);
      }
    }).toListSequence();
  }

  @GET
  @Path("/{change}")
  @Produces({"application/json"})
  public Change get_Change(@PathParam("issueId") String issueId, @Transformer("entityById") @PathParam("change") Entity change, @QueryParam("fields") final String fields) {
    IsLoggedInSecurityConstraint.check();
    this.getIssue(issueId);
    Entity c = DnqUtils.<Entity>cast(change, "VcsChange");
    this.checkProcessorIsAccessible(c);
    return this.createBean(c, fields);
  }

  @POST
  @Produces({"application/json"})
  public Change post(@PathParam("issueId") String issueId, @QueryParam("fields") final String fields, Change change) {
    IsLoggedInSecurityConstraint.check();
    Entity issue = this.getIssueForUpdate(issueId);
    Entity c = null;
    if (change.getId() != null) {
      // The id string is turned into an entity by the typeConvertManager bean, and the cast makes
      // sure it is a VcsChange before the processor check.
      c = DnqUtils.<Entity>cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(change.getId(), Entity.class.getName()), "VcsChange");
      this.checkProcessorIsAccessible(c);
    }
    // State toggling happens only for a change already among the issue's changes. Any requested or
    // stored state not handled below falls through to the attach logic after this block.
    if (!(EntityOperations.equals(c, null)) && QueryOperations.contains(VcsMethods.getChanges(issue), c)) {
      // On detach, a MANUALLY_ATTACHED change is deleted outright. A DEFAULT one is only marked
      // DETACHED, so a later DEFAULT request can restore it. A LEGACY one is refused.
      if (change.getState() == VcsChangeImpl.DETACHED) {
        if (PrimitiveAssociationSemantics.get(c, "state", Byte.class, null) == VcsChangeImpl.MANUALLY_ATTACHED) {
          EntityOperations.remove(c);
          DnqUtils.getCurrentTransientSession().flush();
          return null;
        } else if (PrimitiveAssociationSemantics.get(c, "state", Byte.class, null) == VcsChangeImpl.DEFAULT) {
          PrimitiveAssociationSemantics.set(c, "state", VcsChangeImpl.DETACHED, Byte.class);
          DnqUtils.getCurrentTransientSession().flush();
          return this.createBean(c, fields);
        } else if (PrimitiveAssociationSemantics.get(c, "state", Byte.class, null) == VcsChangeImpl.LEGACY) {
          throw new BadRequestException("Can not detach a legacy change");
        }
      } else if (change.getState() == VcsChangeImpl.DEFAULT) {
        if (PrimitiveAssociationSemantics.get(c, "state", Byte.class, null) == VcsChangeImpl.DETACHED) {
          PrimitiveAssociationSemantics.set(c, "state", VcsChangeImpl.DEFAULT, Byte.class);
          DnqUtils.getCurrentTransientSession().flush();
          return this.createBean(c, fields);
        } else {
          throw new BadRequestException("This change has never been autoattached to the issue");
        }
      }
    }
    // The holder lets the anonymous visitor below reach the entity created in this branch.
    final Wrappers._T<Entity> ret = new Wrappers._T<Entity>();
    if (!(EntityOperations.equals(c, null))) {
      // Refuses when a VcsChange with the same version is already linked to this issue.
      if (!(QueryOperations.isEmpty(QueryOperations.<Entity>query(null, "VcsChange", new And(new PropertyEqual("version", PrimitiveAssociationSemantics.get(c, "version", String.class, null)), new LinkEqual("issue", issue)))))) {
        throw new BadRequestException(alreadyThereMessage());
      }
      // A DTO copy of the given change is prepared for this issue and added through the change's
      // own processor. The new entity then also gets links to every processor of the source
      // change.
      CommonChangeDTO dto = ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(c, "VcsChange")).toDto(c);
      VcsMethods.prepareToAttach(dto, issue);
      ret.value = ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(c, "processor"), "ChangesProcessor")).addChange(dto, issue, AssociationSemantics.<Entity>getToOne(c, "processor"));
      Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(c, "processors")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity item) {
          DirectedAssociationSemantics.createToMany(ret.value, "processors", item);
        }
      });
    } else {
      // Without an id, the change is looked up by version, and a miss becomes a localized 404.
      CommonChangeDTO dto = VcsMethods.findChange(issue, change.getVersion());
      if (dto == null) {
        throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("/issue/{issueId}/vcschanges.Could_not_find_change_with_version_{0}", new Object[]{change.getVersion()}));
      }
      // The DTO's first processor performs the attach. A null result is treated as the issue
      // already having this change.
      Entity attached = ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(QueryOperations.<Entity>getFirst(dto.processors), "ChangesProcessor")).addChange(dto, issue, QueryOperations.<Entity>getFirst(dto.processors));
      if (EntityOperations.equals(attached, null)) {
        throw new BadRequestException(alreadyThereMessage());
      }
      dto.source = attached;
      ret.value = attached;
    }
    // The session is flushed so the new link is written before the reply bean is built from it.
    DnqUtils.getCurrentTransientSession().flush();
    return this.createBean(ret.value, fields);
  }

  // Throws forbidden unless at least one of the change's processors is accessible to the current
  // user, so a change with no processors is always refused.
  private void checkProcessorIsAccessible(final Entity c) {
    if (QueryOperations.isEmpty(Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(c, "processors")).<Entity>where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), it);
      }
    }))) {
      throw new ForbiddenException("You\'re not authorized to access the change");
    }
  }

  // An unknown id gives 404, and an issue the caller may not READ gives 403. All three endpoints
  // rely on these checks.
  private Entity getIssue(String issueId) {
    Entity issue = IssueImpl.fromId(issueId);
    if (EntityOperations.equals(issue, null)) {
      throw new RESTNotFoundException("No issue found with id " + issueId);
    }
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue))) {
      throw new ForbiddenException("You\'re not authorized to access issue " + issueId);
    }
    return issue;
  }

  // READ is checked first through getIssue, so a caller without read access gets the read message
  // rather than the update one.
  private Entity getIssueForUpdate(String issueId) {
    Entity issue = getIssue(issueId);
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE, issue))) {
      throw new ForbiddenException("You\'re not authorized to update issue " + issueId);
    }
    return issue;
  }

  private String alreadyThereMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("/issue/{issueId}/vcschanges.Issue_is_already_associated_with_the_change", new Object[0]);
  }

  // Processors are built only when fields contains the substring "processor", which "processors"
  // also contains; for example "id,processors(id)" qualifies. Otherwise null is passed to Change.
  // Processors the current user cannot access are filtered out, and each kept one carries its
  // marshaller's additional parameters.
  private Change createBean(Entity c, final String fields) {
    Iterable<ChangesProcessor> cps = null;
    if (fields != null && (fields.contains("processors") || fields.contains("processor"))) {
      cps = Sequence.<Entity>fromIterable(AssociationSemantics.<Entity>getToMany(c, "processors")).<Entity>where(new IWhereFilter<Entity>() {
        public boolean accept(Entity p) {
          return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(p, "ChangesProcessor")).isAccessible(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get(), p);
        }
      }).<ChangesProcessor>select(new ISelector<Entity, ChangesProcessor>() {
        public ChangesProcessor select(Entity p) {
          return new ChangesProcessor(p, Util.getAdditionalParams(p));
        }
      });
    }
    return new Change(c, cps);
  }

}
