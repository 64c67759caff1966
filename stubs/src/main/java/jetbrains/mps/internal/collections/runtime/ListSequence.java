// Stand-in for the language runtime's collections (the real library is not available here).
// A list view that writes through to the wrapped list.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> implements Sequence<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  public static <T> ListSequence<T> fromList(List<T> list) {
    return list instanceof ListSequence ? (ListSequence<T>) list : new ListSequence<T>(list);
  }

  public static <T> ListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    for (T t : Sequence.fromIterable((Iterable<T>) values)) {
      list.add(t);
    }
    return fromList(list);
  }

  public T get(int index) {
    return list.get(index);
  }

  public int size() {
    return list.size();
  }

  public T set(int index, T element) {
    return list.set(index, element);
  }

  public void add(int index, T element) {
    list.add(index, element);
  }

  public T remove(int index) {
    return list.remove(index);
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public T addElement(T element) {
    list.add(element);
    return element;
  }

  public ListSequence<T> addSequence(Iterable<? extends T> values) {
    return fromListWithValues(list, values);
  }
}
