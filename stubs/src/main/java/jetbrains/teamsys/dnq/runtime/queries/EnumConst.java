// Stand-in for the legacy persistence layer's persistent enums (the real library is not
// available here). Each constant is one entity, found by its name and created once.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class EnumConst {
  public static final String NAME_PROPERTY = "__ENUM_CONST_NAME__";
  private final String name;
  private final String entityType;

  public EnumConst(String name, String entityType, Container container) {
    this.name = name;
    this.entityType = entityType;
  }

  public abstract void update(Entity e);

  public String getName() {
    return name;
  }

  public Entity get() {
    Entity found = QueryOperations.getFirst(QueryOperations.query(null, entityType, new PropertyEqual(NAME_PROPERTY, name)));
    if (found == null) {
      found = DnqUtils.getCurrentTransientSession().newEntity(entityType);
      found.setProperty(NAME_PROPERTY, name);
      update(found);
    }
    return found;
  }

  public abstract static class Container {
    public abstract Container[] getReferencedEnums();

    public abstract void initStaticVariables();

    public abstract EnumConst[] getAll();
  }
}
