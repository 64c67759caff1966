// Stand-in for the legacy persistence layer (the real library is not available here).
// Reads of a null entity give null or nothing.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class AssociationSemantics {
  public static <T extends Entity> T getToOne(Entity e, String name) {
    return e == null ? null : (T) e.getLink(name);
  }

  public static <T extends Entity> Iterable<T> getToMany(Entity e, String name) {
    return e == null ? Collections.<T>emptyList() : (Iterable<T>) e.getLinks(name);
  }

  public static long getToManySize(Entity e, String name) {
    return Sequence.fromIterable(getToMany(e, name)).count();
  }
}
