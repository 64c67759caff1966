// Stand-in for the language runtime's tuples (the real library is not available here).
package jetbrains.mps.baseLanguage.tuples.runtime;

public class Tuples {
  public interface _2<T0, T1> {
    T0 _0();

    T1 _1();
  }

  public interface _3<T0, T1, T2> extends _2<T0, T1> {
    T2 _2();
  }

  public interface _4<T0, T1, T2, T3> extends _3<T0, T1, T2> {
    T3 _3();
  }

  public interface _5<T0, T1, T2, T3, T4> extends _4<T0, T1, T2, T3> {
    T4 _4();

    T4 _4(T4 value);
  }
}
