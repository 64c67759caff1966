// Stand-in for the language runtime's collections (the real library is not available here).
// A map view that writes through to the wrapped map and iterates as key/value mappings.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapSequence<K, V> extends AbstractMap<K, V> implements Sequence<IMapping<K, V>> {
  private final Map<K, V> map;

  private MapSequence(Map<K, V> map) {
    this.map = map;
  }

  public static <K, V> MapSequence<K, V> fromMap(Map<K, V> map) {
    return map instanceof MapSequence ? (MapSequence<K, V>) map : new MapSequence<K, V>(map);
  }

  public Set<Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  public V put(K key, V value) {
    return map.put(key, value);
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public Iterator<IMapping<K, V>> iterator() {
    return map.entrySet().stream().<IMapping<K, V>>map(e -> new IMapping<K, V>() {
      public K key() {
        return e.getKey();
      }

      public V value() {
        return e.getValue();
      }
    }).iterator();
  }
}
