// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// A database migration, applied once: its name is recorded in the application's metadata.
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Refactoring {
  public static final int PACK_SIZE = 100;
  private static final Log log = LogFactory.getLog(Refactoring.class);

  public String getName() {
    return getClass().getSimpleName();
  }

  public boolean shouldApply(Entity app) {
    return !(ApplicationMetaDataImpl.isApplied(getName(), app));
  }

  public abstract void apply(Entity metadata);

  /**
   * Calls the unit with the pack size until it handles fewer than that, flushing after each pack.
   */
  protected void doUnit(String message, _FunctionTypes._return_P1_E0<Integer, Integer> unit) {
    int total = 0;
    int handled;
    do {
      handled = unit.invoke(PACK_SIZE);
      total += handled;
      DnqUtils.getCurrentTransientSession().flush();
      log.info(String.format(message, total));
    } while (handled == PACK_SIZE);
  }
}
