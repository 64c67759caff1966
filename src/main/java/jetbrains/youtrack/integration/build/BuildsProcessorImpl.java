/*
 * Registers this instance with DnqUtils as the persistent class for BuildsProcessor when run is
 * called. The static constructor then uses that registration to create a new entity, so run must
 * come first.
 */
package jetbrains.youtrack.integration.build;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

public class BuildsProcessorImpl extends ChangesProcessorImpl {

  private static String __ENTITY_TYPE__ = "BuildsProcessor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    return super._constructor(_entityType_);
  }

  public static Entity constructor() {
    return ((BuildsProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
