// Stand-in for the in-memory entity store (the real store is not available here).
// Holds every entity, the entity type hierarchy, the delete rules of links, the members each type
// requires or keeps unique, the before-flush hooks and the listeners told of each flushed change. Sessions are bound to the thread.
package jetbrains.exodus.database;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

public class TransientEntityStore {
  private static volatile TransientEntityStore instance = new TransientEntityStore();

  final List<TransientEntityImpl> entities = new ArrayList<TransientEntityImpl>();
  private final Map<String, Integer> typeIds = new HashMap<String, Integer>();
  private final Map<String, Long> lastLocalIds = new HashMap<String, Long>();
  private final Map<String, String> superTypes = new HashMap<String, String>();
  private final Map<String, LinkPolicy> policies = new HashMap<String, LinkPolicy>();
  private final Set<String> cascadesOnDelete = new HashSet<String>();
  private final Map<String, Set<String>> required = new HashMap<String, Set<String>>();
  private final Map<String, Set<String>> unique = new HashMap<String, Set<String>>();
  final List<Consumer<Entity>> beforeFlushHooks = new ArrayList<Consumer<Entity>>();
  final List<FlushListener> listeners = new ArrayList<FlushListener>();
  private final ThreadLocal<Deque<TransientStoreSession>> sessions = ThreadLocal.withInitial(ArrayDeque::new);

  public interface FlushListener {
    /**
     * updated holds pairs: the entity as it was before the transaction, then the entity itself.
     */
    void flushed(List<Entity> added, List<Entity[]> updated, List<Entity> removed);
  }

  public static TransientEntityStore getInstance() {
    return instance;
  }

  public static TransientEntityStore reset() {
    instance = new TransientEntityStore();
    return instance;
  }

  public synchronized void setSuperType(String type, String superType) {
    superTypes.put(type, superType);
  }

  public synchronized boolean isA(String type, String base) {
    for (String t = type; t != null; t = superTypes.get(t)) {
      if (t.equals(base)) {
        return true;
      }
    }
    return false;
  }

  public synchronized String getSuperType(String type) {
    return superTypes.get(type);
  }

  public synchronized void setLinkPolicy(String sourceType, String linkName, LinkPolicy policy) {
    policies.put(sourceType + "." + linkName, policy);
  }

  synchronized LinkPolicy getLinkPolicy(String sourceType, String linkName) {
    for (String t = sourceType; t != null; t = superTypes.get(t)) {
      LinkPolicy policy = policies.get(t + "." + linkName);
      if (policy != null) {
        return policy;
      }
    }
    return null;
  }

  /**
   * A link whose targets are deleted together with its owner of the type or its subtypes.
   */
  public synchronized void setCascadeOnDelete(String ownerType, String linkName) {
    cascadesOnDelete.add(ownerType + "." + linkName);
  }

  synchronized boolean cascadesOnDelete(String ownerType, String linkName) {
    for (String t = ownerType; t != null; t = superTypes.get(t)) {
      if (cascadesOnDelete.contains(t + "." + linkName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A property or link that every entity of the type and its subtypes must have.
   */
  public synchronized void setRequired(String type, String member) {
    required.computeIfAbsent(type, t -> new LinkedHashSet<String>()).add(member);
  }

  /**
   * A property whose value no two entities of the type and its subtypes may share.
   */
  public synchronized void setUnique(String type, String property) {
    unique.computeIfAbsent(type, t -> new LinkedHashSet<String>()).add(property);
  }

  synchronized Set<String> getRequired(String type) {
    return required.getOrDefault(type, Set.of());
  }

  synchronized Set<String> getUnique(String type) {
    return unique.getOrDefault(type, Set.of());
  }

  public void addBeforeFlushHook(Consumer<Entity> hook) {
    beforeFlushHooks.add(hook);
  }

  public void addFlushListener(FlushListener listener) {
    listeners.add(listener);
  }

  /**
   * Entities of the type or any of its subtypes, in the order they were created; removed ones
   * are left out.
   */
  public synchronized List<Entity> getAll(String type) {
    return entities.stream().filter(e -> !(e.removed) && isA(e.getType(), type)).collect(Collectors.toList());
  }

  public synchronized Entity getEntity(EntityId id) {
    return entities.stream().filter(e -> !(e.removed) && e.getId().equals(id)).findFirst().orElse(null);
  }

  synchronized TransientEntityImpl create(String type) {
    int typeId = typeIds.computeIfAbsent(type, t -> typeIds.size());
    long localId = lastLocalIds.merge(type, 1L, Long::sum) - 1;
    TransientEntityImpl entity = new TransientEntityImpl(this, type, new EntityId(typeId, localId), false);
    entities.add(entity);
    return entity;
  }

  synchronized List<TransientEntityImpl> live() {
    return entities.stream().filter(e -> !(e.removed)).collect(Collectors.toList());
  }

  public TransientStoreSession beginSession() {
    TransientStoreSession session = new TransientStoreSession(this);
    sessions.get().push(session);
    return session;
  }

  void endSession(TransientStoreSession session) {
    sessions.get().remove(session);
  }

  public boolean hasSession() {
    return !(sessions.get().isEmpty());
  }

  public TransientStoreSession currentSession() {
    TransientStoreSession session = sessions.get().peek();
    if (session == null) {
      throw new IllegalStateException("No transaction is open on this thread");
    }
    return session;
  }
}
