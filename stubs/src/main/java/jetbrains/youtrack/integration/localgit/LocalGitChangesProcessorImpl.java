// Stand-in VCS integration kind (the real per-server integrations are not in this repository): a
// server whose url is a local git repository on this machine.
package jetbrains.youtrack.integration.localgit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class LocalGitChangesProcessorImpl extends ChangesProcessorImpl {
  private static final String __ENTITY_TYPE__ = "LocalGitChangesProcessor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return ((LocalGitChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public String getChangeHref(CommonChangeDTO change, Entity cp) {
    return "file://" + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(cp, "server"), "url", String.class, null) + "#" + change.version;
  }
}
