// Stand-in for the language runtime's collections (the real library is not available here).
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, U> {
  U select(T t);
}
