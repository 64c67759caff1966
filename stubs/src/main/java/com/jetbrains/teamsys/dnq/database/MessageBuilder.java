// Stand-in for the legacy persistence layer (the real library is not available here).
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

public abstract class MessageBuilder {
  public abstract String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore);
}
