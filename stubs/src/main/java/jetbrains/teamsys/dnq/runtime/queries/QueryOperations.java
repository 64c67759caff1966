// Stand-in for the legacy persistence layer's queries (the real library is not available here).
// Every query is evaluated at once over the in-memory store and gives a list.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.NodeBase;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class QueryOperations {
  /**
   * With a null source, all entities of the type (and its subtypes) are searched.
   */
  public static <T extends Entity> Iterable<T> query(Iterable<? extends Entity> source, String type, NodeBase node) {
    Iterable<? extends Entity> base = source == null ? TransientEntityStore.getInstance().getAll(type) : source;
    List<T> result = new ArrayList<T>();
    for (Entity e : base) {
      if (!(((TransientEntity) e).isRemoved()) && node.matches(e)) {
        result.add((T) e);
      }
    }
    return result;
  }

  public static <T extends Entity> Iterable<T> queryGetAll(String type) {
    return (Iterable<T>) TransientEntityStore.getInstance().getAll(type);
  }

  public static boolean isEmpty(Iterable<?> it) {
    return it == null || !(it.iterator().hasNext());
  }

  public static <T> T getFirst(Iterable<T> it) {
    return Sequence.fromIterable(it).first();
  }

  public static int getSize(Iterable<?> it) {
    return Sequence.fromIterable((Iterable<Object>) it).count();
  }

  public static <T> Iterable<T> skip(Iterable<T> it, int count) {
    return list(Sequence.fromIterable(it).elements().skip(count).iterator());
  }

  public static <T> Iterable<T> take(Iterable<T> it, int count) {
    return list(Sequence.fromIterable(it).elements().limit(count).iterator());
  }

  public static <T> Iterable<T> intersect(Iterable<T> left, Iterable<T> right) {
    List<T> r = list(Sequence.fromIterable(right).iterator());
    return list(Sequence.fromIterable(left).elements().filter(r::contains).distinct().iterator());
  }

  public static <T> Iterable<T> exclude(Iterable<T> left, Iterable<T> right) {
    List<T> r = list(Sequence.fromIterable(right).iterator());
    return list(Sequence.fromIterable(left).elements().filter(t -> !(r.contains(t))).iterator());
  }

  public static <T> boolean contains(Iterable<T> it, T item) {
    return Sequence.fromIterable(it).any(t -> t.equals(item));
  }

  public static <T> Iterable<T> reverse(Iterable<T> it) {
    List<T> result = list(Sequence.fromIterable(it).iterator());
    Collections.reverse(result);
    return result;
  }

  public static <T> Iterable<T> singleton(T item) {
    return item == null ? Collections.<T>emptyList() : Collections.singletonList(item);
  }

  private static <T> List<T> list(java.util.Iterator<T> it) {
    List<T> result = new ArrayList<T>();
    it.forEachRemaining(result::add);
    return result;
  }
}
