// Stand-in for a transaction of the in-memory entity store (the real store is not available here).
// It keeps each entity's state from before its first change, so abort can restore it and the
// listeners can be shown the old entity. Flush runs the before-flush hooks until no entity is left
// untriggered, checks the delete rules and the required and unique members, then tells the
// listeners.
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import jetbrains.exodus.entitystore.Entity;

public class TransientStoreSession {
  private static final int MAX_LINKED_IN_MESSAGE = 10;
  private final TransientEntityStore store;
  private final Map<TransientEntityImpl, TransientEntityImpl> before = new LinkedHashMap<TransientEntityImpl, TransientEntityImpl>();
  private final Set<TransientEntityImpl> removed = new LinkedHashSet<TransientEntityImpl>();
  private final Set<TransientEntityImpl> created = new LinkedHashSet<TransientEntityImpl>();

  TransientStoreSession(TransientEntityStore store) {
    this.store = store;
  }

  public TransientEntityStore getStore() {
    return store;
  }

  void changed(TransientEntityImpl entity) {
    if (!(before.containsKey(entity))) {
      before.put(entity, entity.snapshot());
    }
  }

  public TransientEntity newEntity(String type) {
    TransientEntityImpl entity = store.create(type);
    before.put(entity, entity.snapshot());
    created.add(entity);
    return entity;
  }

  public boolean hasChanges() {
    return !(before.isEmpty());
  }

  public boolean isRemoved(Entity entity) {
    return removed.contains(entity);
  }

  /**
   * Applies the delete rules of the links that point at the entity: CASCADE removes the linking
   * entity too, CLEAR (and a link with no rule) drops the link; FAIL is checked at flush. Then
   * removes the targets of the entity's own links that cascade on its deletion.
   */
  public void remove(Entity entity) {
    TransientEntityImpl e = (TransientEntityImpl) entity;
    if (e.removed) {
      return;
    }
    changed(e);
    e.removed = true;
    removed.add(e);
    for (TransientEntityImpl source : store.live()) {
      for (Map.Entry<String, Set<Entity>> link : source.links().entrySet()) {
        if (link.getValue().contains(e)) {
          LinkPolicy policy = store.getLinkPolicy(source.getType(), link.getKey());
          if (policy != null && policy.action == LinkPolicy.Action.CASCADE) {
            remove(source);
          } else if (policy == null || policy.action == LinkPolicy.Action.CLEAR) {
            source.deleteLink(link.getKey(), e);
          }
        }
      }
    }
    for (Map.Entry<String, Set<Entity>> link : e.links().entrySet()) {
      if (store.cascadesOnDelete(e.getType(), link.getKey())) {
        for (Entity target : new ArrayList<Entity>(link.getValue())) {
          remove(target);
        }
      }
    }
  }

  public void flush() {
    Set<TransientEntityImpl> triggered = new LinkedHashSet<TransientEntityImpl>();
    boolean more = true;
    while (more) {
      more = false;
      for (TransientEntityImpl e : new ArrayList<TransientEntityImpl>(before.keySet())) {
        if (!(e.removed) && triggered.add(e)) {
          more = true;
          for (Consumer<Entity> hook : store.beforeFlushHooks) {
            hook.accept(e);
          }
        }
      }
    }
    List<String> violations = new ArrayList<String>();
    checkFailingLinks(violations);
    checkConstraints(violations);
    if (!(violations.isEmpty())) {
      throw new ConstraintsValidationException(String.join("\n", violations));
    }
    List<Entity> added = new ArrayList<Entity>();
    List<Entity[]> updated = new ArrayList<Entity[]>();
    List<Entity> gone = new ArrayList<Entity>();
    for (Map.Entry<TransientEntityImpl, TransientEntityImpl> change : before.entrySet()) {
      TransientEntityImpl e = change.getKey();
      if (e.isNew && !(e.removed)) {
        added.add(e);
      } else if (e.removed && !(e.isNew)) {
        gone.add(e);
      } else if (!(e.removed)) {
        updated.add(new Entity[]{change.getValue(), e});
      }
      e.isNew = false;
    }
    synchronized (store) {
      store.entities.removeAll(removed);
    }
    before.clear();
    removed.clear();
    created.clear();
    for (TransientEntityStore.FlushListener listener : new ArrayList<TransientEntityStore.FlushListener>(store.listeners)) {
      listener.flushed(added, updated, gone);
    }
  }

  private void checkFailingLinks(List<String> messages) {
    for (TransientEntityImpl target : removed) {
      Map<String, List<Entity>> linkedByLink = new LinkedHashMap<String, List<Entity>>();
      Map<String, LinkPolicy> policies = new LinkedHashMap<String, LinkPolicy>();
      for (TransientEntityImpl source : store.live()) {
        for (Map.Entry<String, Set<Entity>> link : source.links().entrySet()) {
          LinkPolicy policy = store.getLinkPolicy(source.getType(), link.getKey());
          if (link.getValue().contains(target) && policy != null && policy.action == LinkPolicy.Action.FAIL) {
            String key = source.getType() + "." + link.getKey();
            policies.put(key, policy);
            linkedByLink.computeIfAbsent(key, k -> new ArrayList<Entity>()).add(source);
          }
        }
      }
      linkedByLink.forEach((key, linked) -> {
        boolean hasMore = linked.size() > MAX_LINKED_IN_MESSAGE;
        List<Entity> shown = linked.subList(0, Math.min(linked.size(), MAX_LINKED_IN_MESSAGE));
        LinkPolicy policy = policies.get(key);
        messages.add(policy.message != null ? policy.message.apply(shown, hasMore) : target + " is linked from " + key);
      });
    }
  }

  /**
   * Each changed entity has the members its type and supertypes require, and shares no unique
   * value with another entity of the type that declares it unique.
   */
  private void checkConstraints(List<String> messages) {
    for (TransientEntityImpl e : before.keySet()) {
      if (e.removed) {
        continue;
      }
      for (String type = e.getType(); type != null; type = store.getSuperType(type)) {
        for (String member : store.getRequired(type)) {
          if (e.getProperty(member) == null && e.getLink(member) == null) {
            messages.add("Required " + member + " of " + e + " is not set");
          }
        }
        for (String property : store.getUnique(type)) {
          Comparable value = e.getProperty(property);
          for (Entity other : store.getAll(type)) {
            if (value != null && !(other.equals(e)) && value.equals(other.getProperty(property))) {
              messages.add("Unique " + property + " of " + e + " repeats the one of " + other + ": " + value);
            }
          }
        }
      }
    }
  }

  /**
   * Puts every entity changed in this session back as it was and drops the ones it created.
   */
  public void abort() {
    synchronized (store) {
      for (Map.Entry<TransientEntityImpl, TransientEntityImpl> change : before.entrySet()) {
        TransientEntityImpl e = change.getKey();
        if (created.contains(e)) {
          store.entities.remove(e);
        } else {
          e.state = change.getValue().state;
          e.removed = false;
        }
      }
    }
    before.clear();
    removed.clear();
    created.clear();
  }

  public void close() {
    store.endSession(this);
  }
}
