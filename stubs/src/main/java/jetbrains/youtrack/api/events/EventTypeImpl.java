// Stand-in for the issue tracker's activity stream (the host is not available here).
// The kinds of stored events, a persistent enum.
package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

public class EventTypeImpl {
  public static final EnumConst.Container CONTAINER = new EnumConst.Container() {
    public EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }

    public EnumConst[] getAll() {
      return new EnumConst[]{ADD, REMOVE, UPDATE};
    }
  };
  public static final EnumConst ADD = new EnumConst("ADD", "EventType", CONTAINER) {
    public void update(Entity e) {
    }
  };
  public static final EnumConst REMOVE = new EnumConst("REMOVE", "EventType", CONTAINER) {
    public void update(Entity e) {
    }
  };
  public static final EnumConst UPDATE = new EnumConst("UPDATE", "EventType", CONTAINER) {
    public void update(Entity e) {
    }
  };
}
