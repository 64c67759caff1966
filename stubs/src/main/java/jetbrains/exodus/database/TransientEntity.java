// Stand-in for the transient entity of the persistence layer (the real store is not available here).
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.Entity;

public interface TransientEntity extends Entity {
  boolean isNew();

  boolean isRemoved();
}
