// Stand-in for the legacy persistence layer (the real library is not available here).
package com.jetbrains.teamsys.dnq.database;

import java.util.Objects;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EntityOperations {
  public static <T> boolean equals(T a, Object b) {
    return Objects.equals(a, b);
  }

  public static boolean isNew(Entity e) {
    return ((TransientEntity) e).isNew();
  }

  public static boolean isRemoved(Entity e) {
    return ((TransientEntity) e).isRemoved();
  }

  public static void remove(Entity e) {
    if (e != null) {
      DnqUtils.getCurrentTransientSession().remove(e);
    }
  }
}
