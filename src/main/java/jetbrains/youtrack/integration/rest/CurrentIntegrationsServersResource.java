/*
 * Serves admin REST endpoints under /current/integrations/servers to list VCS servers with their
 * changes processors, and to create, update, enable, disable and delete servers. Each endpoint
 * checks an admin permission first. Create, update and delete then defer to the
 * IntegrationMarshaller for the entity type, which decides whether the change is allowed and
 * writes the type-specific parameters. Those three flush the current transient session before
 * answering. Server responses other than the listing carry a null processor list.
 */
package jetbrains.youtrack.integration.rest;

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
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.security.Permission;

@Path("/current/integrations/servers")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@Transactional
public class CurrentIntegrationsServersResource implements Resource {
  public CurrentIntegrationsServersResource() {
  }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Iterable<Server> get() {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_READ_APP, null);
    // The listing matches the processors resource: every VcsServer, paired with its
    // ChangesProcessor entities found through the server link.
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
  public Server post(Server server) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // The marshaller is looked up by the type name in the request body. Construction is refused
    // unless that marshaller opts in through allowConstruction.
    IntegrationMarshaller marshaller = ((IntegrationMarshallers) ServiceLocator.getBean("marshallers")).getMarshaller(server.get_type());
    if (!(marshaller.allowConstruction())) {
      throw new BadRequestException("Construction of " + server.get_type() + " is not allowed");
    }
    // The new entity is created with the requested type and handled as a VcsServer, so the common
    // enabled and url fields can be set directly.
    Entity newServer = DnqUtils.cast(Util.createNew(server.get_type()), "VcsServer");
    PrimitiveAssociationSemantics.set(newServer, "enabled", server.getEnabled(), Boolean.class);
    PrimitiveAssociationSemantics.set(newServer, "url", server.getUrl(), String.class);
    // The SSL key is linked by name: the first StorageEntry whose name equals the body's sslKey
    // name is used.
    DirectedAssociationSemantics.setToOne(newServer, "sslKey", QueryOperations.getFirst(QueryOperations.query(null, "StorageEntry", new PropertyEqual("name", server.getSslKey().getName()))));
    // Type-specific parameters are written by the marshaller after the common fields are set, and
    // then the session is flushed.
    marshaller.setAdditionalParams(newServer, Util.getParams(server.getParams()));
    DnqUtils.getCurrentTransientSession().flush();

    // Passing null for processors means a newly created server is returned without a processor
    // list, unlike the entries from get.
    return new Server(newServer, Util.getAdditionalParams(newServer), null);
  }

  @Path("/{e}")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public Server post_E(@Transformer("entityById") @PathParam("e") Entity e, Server server) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // For updates the marshaller is taken from the stored entity. Only the body's params are
    // applied, so its url, enabled flag and sslKey are not used here.
    IntegrationMarshaller marshaller = Util.getMarshaller(e);
    if (!(marshaller.allowModification(e))) {
      throw new BadRequestException("Construction of " + marshaller.getTypeName() + " is not allowed");
    }
    marshaller.setAdditionalParams(e, Util.getParams(server.getParams()));
    DnqUtils.getCurrentTransientSession().flush();

    // The entity is cast to VcsServer for the response and paired with its freshly written
    // additional parameters.
    return new Server(DnqUtils.cast(e, "VcsServer"), Util.getAdditionalParams(DnqUtils.cast(e, "VcsServer")), null);
  }

  @Path("/{server}/enable")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public Server post_ServerEnable(@Transformer("entityById") @PathParam("server") Entity server) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // Enable and disable both go through setEnabled, which checks no marshaller permission and has
    // no explicit flush.
    return setEnabled(server, true);
  }

  @Path("/{server}/disable")
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  public Server post_ServerDisable(@Transformer("entityById") @PathParam("server") Entity server) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    return setEnabled(server, false);
  }

  @Path("/{server}")
  @DELETE
  public Response delete_Server(@Transformer("entityById") @PathParam("server") Entity server) {
    HasPermissionSecurityConstraint.check(Permission.ADMIN_UPDATE_APP, null);
    // A refused removal is answered with a bare 400 response instead of an exception.
    if (!(Util.getMarshaller(server).allowRemoval(server))) {
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    // After the remove and the flush, 204 No Content is returned without a body.
    EntityOperations.remove(DnqUtils.cast(server, "VcsServer"));
    DnqUtils.getCurrentTransientSession().flush();
    return Response.status(Response.Status.NO_CONTENT).build();
  }

  // Only the enabled flag changes. The response carries the server's additional parameters and no
  // processor list.
  private Server setEnabled(Entity server, boolean enabled) {
    Entity s = DnqUtils.cast(server, "VcsServer");
    PrimitiveAssociationSemantics.set(s, "enabled", enabled, Boolean.class);
    return new Server(s, Util.getAdditionalParams(s), null);
  }
}
