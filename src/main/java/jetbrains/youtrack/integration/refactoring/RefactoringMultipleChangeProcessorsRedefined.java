/*
 * Migrates stored VCS changes from a single processor link to a list of processors, and runs only
 * while no descriptor with the multiple-processors uid exists. apply walks every VcsChange in
 * packs, adds the change's current to-one "processor" to its to-many "processors", and then
 * records the refactoring as applied. Progress is kept in a shared counter that doubles as the
 * skip offset of each pack.
 */
package jetbrains.youtrack.integration.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMultipleChangeProcessorsRedefined extends Refactoring {
  public boolean shouldApply(Entity app) {
    return (super.shouldApply(app) && QueryOperations.isEmpty(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", "Allow a change to refer to multiple changes processors"))));
  }
  public void apply(final Entity metadata) {
    final Wrappers._int changesCount = new Wrappers._int(0);
    doUnit("Converted %d VcsChanges...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int convertedChanges = 0;
        Iterable<Entity> changes = QueryOperations.take(QueryOperations.skip(QueryOperations.<Entity>queryGetAll("VcsChange"), changesCount.value), pack);
        for (Entity change : Sequence.<Entity>fromIterable(changes)) {
          // The to-one link is only read here, so after the pass each change holds the same
          // processor both as its single link and in its list.
          DirectedAssociationSemantics.<Entity, Entity>createToMany(change, "processors", AssociationSemantics.<Entity>getToOne(change, "processor"));
          convertedChanges++;
        }
        changesCount.value += convertedChanges;
        return convertedChanges;
      }
    });
    // Recorded only after the pass returns, so a failure partway through leaves the refactoring
    // unmarked.
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(this.getName(), metadata);
  }
}
