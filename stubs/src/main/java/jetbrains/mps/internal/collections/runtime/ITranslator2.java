// Stand-in for the language runtime's collections (the real library is not available here).
package jetbrains.mps.internal.collections.runtime;

public interface ITranslator2<T, U> {
  Iterable<U> translate(T t);
}
