/*
 * Persistent-class hook for the BuildServer entity type, built on the VCS server class. run
 * registers this instance with DnqUtils under that type name. The static constructor looks the
 * registered instance up and asks it to create a new entity, so run has to happen first. The
 * build-query methods here only hold the shared contract.
 */
package jetbrains.youtrack.integration.build;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.VcsServerImpl;

public class BuildServerImpl extends VcsServerImpl {

  private static String __ENTITY_TYPE__ = "BuildServer";
  public static final int BUILDS_BULK_SIZE = 100;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  /**
   * Each of these four base methods rejects a null entity with a NullPointerException and
   * otherwise throws UnsupportedOperationException, so a working version has to come from an
   * overriding class.
   */
  public Iterable<CommonBuildDTO> getBuilds(Entity buildsProcessor, Entity entity) {
    if (EntityOperations.equals(entity, null))
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getBuildHref(long buildId, Entity entity) {
    if (EntityOperations.equals(entity, null))
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getBuildTypeHref(String buildTypeId, Entity entity) {
    if (EntityOperations.equals(entity, null))
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getBuildTypeName(String buildTypeId, Entity entity) {
    if (EntityOperations.equals(entity, null))
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor() {
    return ((BuildServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
