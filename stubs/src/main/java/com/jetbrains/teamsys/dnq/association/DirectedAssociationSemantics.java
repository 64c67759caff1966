// Stand-in for the legacy persistence layer (the real library is not available here).
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static <S extends Entity, T extends Entity> void setToOne(S source, String name, T target) {
    source.setLink(name, target);
  }

  public static <S extends Entity, T extends Entity> void createToMany(S source, String name, T target) {
    source.addLink(name, target);
  }
}
