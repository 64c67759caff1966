/*
 * Serves admin REST endpoints under /current/integrations/processors to list VCS servers with
 * their changes processors, and to create, update, run, enable, disable and delete processors.
 * Each endpoint first checks an admin permission: read for the listing, update for everything
 * else. Create, update and delete then ask the IntegrationMarshaller for the entity type whether
 * the change is allowed, and that marshaller writes the type-specific parameters. Those three
 * flush the current transient session before answering. Every non-delete response wraps the entity
 * together with the map from Util.getAdditionalParams.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.rest.HasPermissionSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

@Path("/current/integrations/processors")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class CurrentIntegrationsProcessorsResource implements Resource {
  public CurrentIntegrationsProcessorsResource() {
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Iterable<Server> get() {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_READ_APP, null);
    // Every VcsServer maps to a Server, including servers with no processors, which get an empty
    // inner sequence. Its processors are found by a ChangesProcessor query on the server link, and
    // each is wrapped with its own additional parameters.
    return Sequence.fromIterable(((Iterable<Entity>) (QueryOperations.queryGetAll("VcsServer")))).select(new ISelector<Entity, Server>() {
      public Server select(final Entity server) {
        return new Server(server, Util.getAdditionalParams(server), Sequence.fromIterable(((Iterable<Entity>) (QueryOperations.query(null, "ChangesProcessor", new LinkEqual("server", server))))).select(new ISelector<Entity, ChangesProcessor>() {
          public ChangesProcessor select(final Entity cp) {
            return new ChangesProcessor(cp, Util.getAdditionalParams(cp));
          }
        }));
      }
    });
  }

  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public ChangesProcessor post(ChangesProcessor processor) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // The marshaller is chosen from the type name the client sent, before any entity exists.
    // Construction is rejected unless that marshaller's allowConstruction returns true, which the
    // base class denies by default.
    IntegrationMarshaller marshaller = ((IntegrationMarshallers) ServiceLocator.getBean("marshallers")).getMarshaller(processor.get_type());
    if (!(marshaller.allowConstruction())) {
      throw new BadRequestException("Construction of " + processor.get_type() + " is not allowed");
    }
    // Util.createNew builds an entity of the requested type, which is then handled as a
    // ChangesProcessor so the shared enabled flag and project link can be set.
    Entity cp = DnqUtils.cast(Util.createNew(processor.get_type()), "ChangesProcessor");
    PrimitiveAssociationSemantics.set(cp, "enabled", processor.getEnabled(), Boolean.class);
    // The project is resolved from the short name of the project in the request body, not from an
    // id.
    DirectedAssociationSemantics.setToOne(cp, "project", ProjectImpl.findProject(processor.getProject().getShortName()));

    // Type-specific settings are applied through the marshaller only after the common fields are
    // set.
    marshaller.setAdditionalParams(cp, Util.getParams(processor.getParams()));
    // Flushing here makes the new processor part of the session before its parameters are read
    // back for the response.
    DnqUtils.getCurrentTransientSession().flush();
    return new ChangesProcessor(cp, Util.getAdditionalParams(cp));
  }

  @Path("/{e}")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public ChangesProcessor post_E(@Transformer("entityById") @PathParam("e") Entity e, ChangesProcessor cp) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // Unlike post, the marshaller comes from the existing entity through Util.getMarshaller, not
    // from a type name in the body. Only the body's params are applied, so its enabled flag and
    // project are not used.
    IntegrationMarshaller marshaller = Util.getMarshaller(e);
    if (!(marshaller.allowModification(e))) {
      throw new BadRequestException("Construction of " + marshaller.getTypeName() + " is not allowed");
    }
    marshaller.setAdditionalParams(e, Util.getParams(cp.getParams()));

    DnqUtils.getCurrentTransientSession().flush();
    return new ChangesProcessor(DnqUtils.cast(e, "ChangesProcessor"), Util.getAdditionalParams(DnqUtils.cast(e, "ChangesProcessor")));
  }

  @Path("/{processor}/run")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public ChangesProcessor post_ProcessorRun(@Transformer("entityById") @PathParam("processor") Entity processor) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // Processing is started on the processor's own VcsServer with a singleton query holding just
    // this processor. The response is built as soon as processAsync returns, so it shows the
    // processor's state at that moment, not the result of the run.
    Entity cp = DnqUtils.cast(processor, "ChangesProcessor");
    ((VcsServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cp, "server"), "VcsServer")).processAsync(QueryOperations.singleton(cp), AssociationSemantics.<Entity>getToOne(cp, "server"));

    return new ChangesProcessor(cp, Util.getAdditionalParams(cp));
  }

  @Path("/{processor}/enable")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public ChangesProcessor post_ProcessorEnable(@Transformer("entityById") @PathParam("processor") Entity processor) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // Enable and disable share setEnabled, which changes only the flag and has no explicit flush,
    // unlike create, update and delete.
    return setEnabled(processor, true);
  }

  @Path("/{processor}/disable")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public ChangesProcessor post_ProcessorDisable(@Transformer("entityById") @PathParam("processor") Entity processor) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    return setEnabled(processor, false);
  }

  @Path("/{processor}")
  @DELETE
  public Response delete_Processor(@Transformer("entityById") @PathParam("processor") Entity processor) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // A refused removal returns a bare 400 response, whereas post and post_E throw
    // BadRequestException. The base marshaller refuses removal unless a subclass overrides
    // allowRemoval.
    if (!(Util.getMarshaller(processor).allowRemoval(processor))) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    // The entity is removed and the session flushed, and then 204 No Content is returned without a
    // body.
    EntityOperations.remove(DnqUtils.cast(processor, "ChangesProcessor"));
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // No marshaller permission is consulted here, so any processor type can be switched on or off by
  // anyone who passes the caller's ADMIN_UPDATE_APP check.
  private ChangesProcessor setEnabled(Entity proc, boolean enabled) {
    Entity cp = DnqUtils.cast(proc, "ChangesProcessor");
    PrimitiveAssociationSemantics.set(cp, "enabled", enabled, Boolean.class);
    return new ChangesProcessor(cp, Util.getAdditionalParams(cp));
  }
}
