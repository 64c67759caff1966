// Stand-in for the legacy persistence layer (the real library is not available here).
// Base of the per-entity-type behaviour classes.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BasePersistentClassImpl {
  protected Entity _constructor(String typeName) {
    return DnqUtils.getCurrentTransientSession().newEntity(typeName);
  }

  public void executeBeforeFlushTrigger(Entity entity) {
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }

  public String getDisplayName(Entity entity) {
    return entity.toIdString();
  }
}
