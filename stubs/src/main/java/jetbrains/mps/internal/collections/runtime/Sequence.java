// Stand-in for the language runtime's collections (the real library is not available here).
// A sequence is lazy: each iteration evaluates the chain of operations again.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Sequence<T> extends Iterable<T> {

  static <T> Sequence<T> fromIterable(Iterable<T> source) {
    if (source instanceof Sequence) {
      return (Sequence<T>) source;
    }
    final Iterable<T> it = source == null ? Collections.<T>emptyList() : source;
    return of(it::iterator);
  }

  static <T> Sequence<T> fromArray(T... items) {
    return fromIterable(List.of(items));
  }

  static <T> Sequence<T> singleton(T item) {
    return fromIterable(Collections.singletonList(item));
  }

  static <T> Sequence<T> of(final Supplier<Iterator<T>> iterators) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return iterators.get();
      }
    };
  }

  default Stream<T> elements() {
    return StreamSupport.stream(spliterator(), false);
  }

  default <U> Sequence<U> select(ISelector<T, U> selector) {
    return of(() -> elements().map(selector::select).iterator());
  }

  default Sequence<T> where(IWhereFilter<T> filter) {
    return of(() -> elements().filter(filter::accept).iterator());
  }

  default <U> Sequence<U> translate(ITranslator2<T, U> translator) {
    return of(() -> elements().flatMap(t -> fromIterable(translator.translate(t)).elements()).iterator());
  }

  default Sequence<T> sort(final ISelector<T, Comparable<?>> key, final boolean ascending) {
    return of(() -> {
      List<T> list = new ArrayList<T>(toListSequence());
      Comparator<T> byKey = Comparator.comparing(t -> (Comparable) key.select(t), Comparator.nullsFirst(Comparator.naturalOrder()));
      list.sort(ascending ? byKey : byKey.reversed());
      return list.iterator();
    });
  }

  default void visitAll(IVisitor<T> visitor) {
    for (T t : this) {
      visitor.visit(t);
    }
  }

  default boolean any(IWhereFilter<T> filter) {
    return elements().anyMatch(filter::accept);
  }

  default boolean all(IWhereFilter<T> filter) {
    return elements().allMatch(filter::accept);
  }

  default T findFirst(IWhereFilter<T> filter) {
    for (T t : this) {
      if (filter.accept(t)) {
        return t;
      }
    }
    return null;
  }

  default T first() {
    Iterator<T> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  default T last() {
    T last = null;
    for (T t : this) {
      last = t;
    }
    return last;
  }

  default boolean isEmpty() {
    return !(iterator().hasNext());
  }

  default boolean isNotEmpty() {
    return !(isEmpty());
  }

  default int count() {
    return (int) elements().count();
  }

  default ListSequence<T> toListSequence() {
    return ListSequence.fromListWithValues(new ArrayList<T>(), this);
  }
}
