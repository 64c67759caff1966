// Stand-in for the legacy persistence layer (the real library is not available here).
// Keeps the behaviour class registered for each entity type; a lookup resolves the class of the
// entity's own type, walking up to its base types. The entity type hierarchy follows the Java
// class hierarchy of the registered classes.
package jetbrains.teamsys.dnq.runtime.util;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

public class DnqUtils {
  private static final Map<String, BasePersistentClassImpl> classes = new ConcurrentHashMap<String, BasePersistentClassImpl>();
  private static final Map<String, EnumConst.Container> enums = new ConcurrentHashMap<String, EnumConst.Container>();

  public static void setPersistentClassInstance(String type, BasePersistentClassImpl instance) {
    classes.put(type, instance);
    for (Map.Entry<String, BasePersistentClassImpl> sub : classes.entrySet()) {
      for (Class<?> c = sub.getValue().getClass().getSuperclass(); c != null; c = c.getSuperclass()) {
        String superType = typeOfClass(c);
        if (superType != null) {
          TransientEntityStore.getInstance().setSuperType(sub.getKey(), superType);
          break;
        }
      }
    }
  }

  private static String typeOfClass(Class<?> c) {
    for (Map.Entry<String, BasePersistentClassImpl> e : classes.entrySet()) {
      if (e.getValue().getClass() == c) {
        return e.getKey();
      }
    }
    return null;
  }

  public static <T> T getPersistentClassInstance(Entity entity, String type) {
    TransientEntityStore store = TransientEntityStore.getInstance();
    for (String t = entity != null ? entity.getType() : type; t != null; t = store.getSuperType(t)) {
      BasePersistentClassImpl instance = classes.get(t);
      if (instance != null) {
        return (T) instance;
      }
    }
    return (T) classes.get(type);
  }

  public static void setPersistentEnumContainer(String type, EnumConst.Container container) {
    enums.put(type, container);
  }

  public static Collection<EnumConst.Container> getPersistentEnumContainers() {
    return new ArrayList<EnumConst.Container>(enums.values());
  }

  public static <T extends Entity> T cast(Entity entity, String type) {
    if (entity != null && !(_instanceOf(entity, type))) {
      throw new ClassCastException(entity + " is not a " + type);
    }
    return (T) entity;
  }

  public static boolean _instanceOf(Entity entity, String type) {
    return entity != null && TransientEntityStore.getInstance().isA(entity.getType(), type);
  }

  public static TransientStoreSession getCurrentTransientSession() {
    return TransientEntityStore.getInstance().currentSession();
  }

  /**
   * Runs the before-flush trigger of the class registered for the entity's own type.
   */
  public static void runBeforeFlushTrigger(Entity entity) {
    BasePersistentClassImpl instance = getPersistentClassInstance(entity, entity.getType());
    if (instance != null) {
      instance.executeBeforeFlushTrigger(entity);
    }
  }
}
