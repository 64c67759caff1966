// Stand-in for the entity store's listener adapter (the real store is not available here).
package jetbrains.exodus.entitystore;

public class EntityAdapter<T extends Entity> {
  public void addedAsync(T added) {
  }

  /**
   * old is the entity as it stood before the transaction changed it.
   */
  public void updatedSync(T old, T current) {
  }
}
