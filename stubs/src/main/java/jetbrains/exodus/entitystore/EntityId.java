// Stand-in for the entity store's entity id (the real store is not available here).
// Printed as "typeId-localId".
package jetbrains.exodus.entitystore;

public final class EntityId {
  private final int typeId;
  private final long localId;

  public EntityId(int typeId, long localId) {
    this.typeId = typeId;
    this.localId = localId;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public static EntityId fromString(String id) {
    int dash = id.indexOf('-');
    return new EntityId(Integer.parseInt(id.substring(0, dash)), Long.parseLong(id.substring(dash + 1)));
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).typeId == typeId && ((EntityId) o).localId == localId;
  }

  public int hashCode() {
    return typeId * 31 + Long.hashCode(localId);
  }

  public String toString() {
    return typeId + "-" + localId;
  }
}
