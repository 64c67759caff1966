// Stand-in for the legacy persistence layer (the real library is not available here).
// Describes the entities whose link keeps a target from being deleted.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class IncomingLinkViolation {
  private final String linkName;
  private final List<Entity> linkedEntities = new ArrayList<Entity>();
  private Entity target;
  private boolean hasMore;

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  public IncomingLinkViolation linked(Entity target, Iterable<Entity> linkedEntities, boolean hasMore) {
    this.target = target;
    linkedEntities.forEach(this.linkedEntities::add);
    this.hasMore = hasMore;
    return this;
  }

  public Collection<String> getDescription() {
    return Collections.singletonList(target + " is linked from " + linkName);
  }

  protected Collection<String> createPerTypeErrorMessage(MessageBuilder builder) {
    return Collections.singletonList(builder.build(linkedEntities, target, hasMore));
  }
}
