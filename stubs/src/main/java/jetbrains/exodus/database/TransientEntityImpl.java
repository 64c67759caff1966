// Stand-in for the in-memory entity store (the real store is not available here).
// Every change is reported to the current session first, so the session can keep the state the
// entity had before the transaction.
package jetbrains.exodus.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;

/**
 * Holds an entity's properties, blobs and links in memory. A snapshot copies the state, including
 * each link's target set, and refuses any change. changedProperties and changedLinks compare the
 * entity against such a snapshot, counting a missing link as an empty set. setProperty, setLink,
 * addLink and deleteLink return false without reporting to the session when nothing would change,
 * but setBlobString always reports. Two entities are equal when they share the store and the id.
 */
public class TransientEntityImpl implements TransientEntity {
  final TransientEntityStore store;
  private final String type;
  private final EntityId id;
  State state = new State();
  boolean isNew = true;
  boolean removed;
  private final boolean snapshot;

  TransientEntityImpl(TransientEntityStore store, String type, EntityId id, boolean snapshot) {
    this.store = store;
    this.type = type;
    this.id = id;
    this.snapshot = snapshot;
  }

  static class State {
    final Map<String, Comparable> properties = new HashMap<String, Comparable>();
    final Map<String, String> blobs = new HashMap<String, String>();
    final Map<String, Set<Entity>> links = new HashMap<String, Set<Entity>>();

    State copy() {
      State copy = new State();
      copy.properties.putAll(properties);
      copy.blobs.putAll(blobs);
      links.forEach((name, targets) -> copy.links.put(name, new LinkedHashSet<Entity>(targets)));
      return copy;
    }
  }

  TransientEntityImpl snapshot() {
    TransientEntityImpl old = new TransientEntityImpl(store, type, id, true);
    old.state = state.copy();
    old.isNew = isNew;
    return old;
  }

  private void changing() {
    if (snapshot) {
      throw new IllegalStateException("The state of " + this + " before the transaction can't be changed");
    }
    store.currentSession().changed(this);
  }

  public String getType() {
    return type;
  }

  public EntityId getId() {
    return id;
  }

  public String toIdString() {
    return id.toString();
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isRemoved() {
    return removed;
  }

  public Comparable getProperty(String name) {
    return state.properties.get(name);
  }

  public boolean setProperty(String name, Comparable value) {
    if (Objects.equals(getProperty(name), value)) {
      return false;
    }
    changing();
    if (value == null) {
      state.properties.remove(name);
    } else {
      state.properties.put(name, value);
    }
    return true;
  }

  public String getBlobString(String name) {
    return state.blobs.get(name);
  }

  public boolean setBlobString(String name, String value) {
    changing();
    if (value == null) {
      return state.blobs.remove(name) != null;
    }
    return !(value.equals(state.blobs.put(name, value)));
  }

  public Entity getLink(String name) {
    Set<Entity> targets = state.links.get(name);
    return targets == null || targets.isEmpty() ? null : targets.iterator().next();
  }

  public boolean setLink(String name, Entity target) {
    if (Objects.equals(getLink(name), target)) {
      return false;
    }
    changing();
    state.links.remove(name);
    if (target != null) {
      state.links.computeIfAbsent(name, k -> new LinkedHashSet<Entity>()).add(target);
    }
    return true;
  }

  public boolean addLink(String name, Entity target) {
    if (target == null || new ArrayList<Entity>(state.links.getOrDefault(name, Set.of())).contains(target)) {
      return false;
    }
    changing();
    return state.links.computeIfAbsent(name, k -> new LinkedHashSet<Entity>()).add(target);
  }

  public boolean deleteLink(String name, Entity target) {
    if (!(state.links.getOrDefault(name, Set.of()).contains(target))) {
      return false;
    }
    changing();
    return state.links.get(name).remove(target);
  }

  public Iterable<Entity> getLinks(String name) {
    return new ArrayList<Entity>(state.links.getOrDefault(name, Set.of()));
  }

  /**
   * The properties and blobs whose values differ from the entity's state before.
   */
  public Set<String> changedProperties(Entity before) {
    Set<String> names = changed(((TransientEntityImpl) before).state.properties, state.properties, null);
    names.addAll(changed(((TransientEntityImpl) before).state.blobs, state.blobs, null));
    return names;
  }

  /**
   * The links whose targets differ from the entity's state before.
   */
  public Set<String> changedLinks(Entity before) {
    return changed(((TransientEntityImpl) before).state.links, state.links, Collections.<Entity>emptySet());
  }

  private static <V> Set<String> changed(Map<String, V> before, Map<String, V> after, V none) {
    Set<String> names = new TreeSet<String>(before.keySet());
    names.addAll(after.keySet());
    names.removeIf(name -> Objects.equals(before.getOrDefault(name, none), after.getOrDefault(name, none)));
    return names;
  }

  Map<String, Set<Entity>> links() {
    return new LinkedHashMap<String, Set<Entity>>(state.links);
  }

  public boolean equals(Object o) {
    return o instanceof TransientEntityImpl && ((TransientEntityImpl) o).store == store && ((TransientEntityImpl) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return type + "[" + id + "]";
  }
}
