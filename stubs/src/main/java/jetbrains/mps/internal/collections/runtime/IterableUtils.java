// Stand-in for the language runtime's collections (the real library is not available here).
package jetbrains.mps.internal.collections.runtime;

public class IterableUtils {
  public static String join(Iterable<?> items, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Object item : Sequence.fromIterable(items)) {
      if (sb.length() > 0) {
        sb.append(separator);
      }
      sb.append(item);
    }
    return sb.toString();
  }
}
