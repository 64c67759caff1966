// Stand-in for the persistence layer's delete rules (the real store is not available here).
// What becomes of an entity whose link points at an entity being deleted.
package jetbrains.exodus.database;

import java.util.List;
import java.util.function.BiFunction;
import jetbrains.exodus.entitystore.Entity;

public class LinkPolicy {
  /**
   * KEEP leaves the link pointing at the deleted entity, as a record of it.
   */
  public enum Action {
    CASCADE, CLEAR, FAIL, KEEP
  }

  final Action action;
  final BiFunction<List<Entity>, Boolean, String> message;

  public LinkPolicy(Action action, BiFunction<List<Entity>, Boolean, String> message) {
    this.action = action;
    this.message = message;
  }
}
