// Stand-in for the language runtime's tuples (the real library is not available here).
// One array-backed tuple serves every arity; two tuples are equal when their values are.
package jetbrains.mps.baseLanguage.tuples.runtime;

import java.util.Arrays;

public class MultiTuple implements Tuples._5 {
  private final Object[] values;

  private MultiTuple(Object... values) {
    this.values = values;
  }

  public static <A, B> Tuples._2<A, B> from(A a, B b) {
    return new MultiTuple(a, b);
  }

  public static <A, B, C> Tuples._3<A, B, C> from(A a, B b, C c) {
    return new MultiTuple(a, b, c);
  }

  public static <A, B, C, D> Tuples._4<A, B, C, D> from(A a, B b, C c, D d) {
    return new MultiTuple(a, b, c, d);
  }

  public static <A, B, C, D, E> Tuples._5<A, B, C, D, E> from(A a, B b, C c, D d, E e) {
    return new MultiTuple(a, b, c, d, e);
  }

  public static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public Object _0() {
    return values[0];
  }

  public Object _1() {
    return values[1];
  }

  public Object _2() {
    return values[2];
  }

  public Object _3() {
    return values[3];
  }

  public Object _4() {
    return values[4];
  }

  public Object _4(Object value) {
    return values[4] = value;
  }

  public boolean equals(Object o) {
    return o instanceof MultiTuple && Arrays.equals(values, ((MultiTuple) o).values);
  }

  public int hashCode() {
    return Arrays.hashCode(values);
  }
}
