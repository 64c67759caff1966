// Stand-in for the entity store's pair (the real library is not available here).
package jetbrains.exodus.core.dataStructures;

public class Pair<F, S> {
  private final F first;
  private final S second;

  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }

  public F getFirst() {
    return first;
  }

  public S getSecond() {
    return second;
  }
}
