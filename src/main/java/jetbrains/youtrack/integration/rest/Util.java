/*
 * Static helpers for the REST beans: they turn Parameter lists into maps, create new persistent
 * entities by type name, and find the marshaller for an entity.
 */
package jetbrains.youtrack.integration.rest;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class Util {

  public Util() {
  }

  /**
   * Builds a new HashMap from the parameters in iteration order. For a duplicate key the later
   * value wins, so [a=1, a=2] gives {a=2}.
   */
  public static Map<String, String> getParams(Iterable<Parameter> params) {
    final Map<String, String> ret = MapSequence.fromMap(new HashMap<String, String>());
    Sequence.<Parameter>fromIterable(params).visitAll(new IVisitor<Parameter>() {
      public void visit(Parameter it) {
        MapSequence.fromMap(ret).put(it.getKey(), it.getValue());
      }
    });
    return ret;
  }

  public static Entity createNew(String type) {
    // The persistent class is looked up by type name alone, with no entity. Any failure of the
    // reflective call is wrapped in a RuntimeException that names the type.
    BasePersistentClassImpl persistentClassInstance = DnqUtils.getPersistentClassInstance(null, type);
    try {
      // the persistent class exposes a no-arg "constructor" method that creates a new entity
      Method constructor = persistentClassInstance.getClass().getMethod("constructor");
      return (Entity) constructor.invoke(persistentClassInstance);
    } catch (Exception e) {
      throw new RuntimeException("Exception while constructing " + type, e);
    }
  }

  /**
   * Asks the "marshallers" bean for the entity's marshaller and turns a missing one into a bad
   * request naming the entity type.
   */
  public static IntegrationMarshaller getMarshaller(Entity e) {
    IntegrationMarshaller marshaller = ((IntegrationMarshallers) ServiceLocator.getBean("marshallers")).getMarshaller(e);
    if (marshaller == null) {
      throw new BadRequestException("No marshaller found for " + e.getType());
    }
    return marshaller;
  }

  /**
   * Delegates to the entity's marshaller, so an entity with no marshaller also ends in a bad
   * request.
   */
  public static Map<String, String> getAdditionalParams(Entity e) {
    return Util.getMarshaller(e).getAdditionalParams(e);
  }

}
