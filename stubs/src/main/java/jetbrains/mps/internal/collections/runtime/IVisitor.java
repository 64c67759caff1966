// Stand-in for the language runtime's collections (the real library is not available here).
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T t);
}
