// Stand-in for the legacy persistence layer's transactions (the real library is not available
// here). run joins the transaction open on the thread, or opens one; evalNew always opens its own.
// A transaction flushes (again while listeners change more) and aborts on an exception.
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Txn {
  public static void run(final _FunctionTypes._void_P0_E0 body) {
    eval(false, () -> {
      body.invoke();
      return null;
    });
  }

  public static <T> T evalNew(_FunctionTypes._return_P0_E0<T> body) {
    return eval(true, body);
  }

  public static <T> T eval(boolean newTransaction, _FunctionTypes._return_P0_E0<T> body) {
    TransientEntityStore store = TransientEntityStore.getInstance();
    if (!(newTransaction) && store.hasSession()) {
      return body.invoke();
    }
    TransientStoreSession session = store.beginSession();
    try {
      T result = body.invoke();
      do {
        session.flush();
      } while (session.hasChanges());
      return result;
    } catch (RuntimeException | Error e) {
      session.abort();
      throw e;
    } finally {
      session.close();
    }
  }
}
