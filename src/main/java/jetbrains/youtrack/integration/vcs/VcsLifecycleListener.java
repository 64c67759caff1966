/*
 * Hooks VCS change error notification into application startup. When the application starts, init
 * registers, inside a transaction, a listener for VcsChange entities. For each added change, the
 * listener reads the stored command results and calls notifyOnError when any of them is an error.
 * start and stop do nothing.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;

public class VcsLifecycleListener implements AppLifecycleListener {
  public VcsLifecycleListener() {
  }

  public void init() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        registerEntityListener();
      }
    });
  }

  public void start() {
  }

  public void stop() {
  }

  public static void registerEntityListener() {
    EventsMultiplexerLegacy.getInstance().addListener("VcsChange", new EntityAdapter<Entity>() {
      // Called after a change is added. The check depends on the commandExecutionInfos blob, which
      // executeCommands writes only when at least one result exists.
      public void addedAsync(final Entity added) {
        if (Sequence.fromIterable(((VcsChangeImpl) DnqUtils.getPersistentClassInstance(added, "VcsChange")).getCommandExecutionInfos(added)).any(new IWhereFilter<CommandExecutionInfo>() {
          public boolean accept(CommandExecutionInfo it) {
            return it.getIsError();
          }
        })) {
          ((VcsChangeImpl) DnqUtils.getPersistentClassInstance(added, "VcsChange")).notifyOnError(added);
        }
      }
    });
  }
}
