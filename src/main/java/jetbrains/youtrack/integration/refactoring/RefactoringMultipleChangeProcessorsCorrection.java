/*
 * Migrates stored VCS changes from a list of changes processors back to a single processor link,
 * and runs only when a descriptor with the multiple-processors uid is present. apply first walks
 * every VcsChange in packs and points its to-one "processor" at the first entry of its to-many
 * "processors". It then walks every ChangesProcessor in packs and clears its stored ordering value
 * for that list. Both passes share one offset counter, reset between them, and the refactoring is
 * recorded as applied only after both finish.
 */
package jetbrains.youtrack.integration.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringMultipleChangeProcessorsCorrection extends Refactoring {
  public boolean shouldApply(Entity app) {
    // True only when the base check passes and a RefactoringDescriptor with this uid exists; the
    // Redefined refactoring uses the negated test, so at most one of the two applies to a given
    // store.
    return (super.shouldApply(app) && !(QueryOperations.isEmpty(QueryOperations.query(null, "RefactoringDescriptor", new PropertyEqual("uid", "Allow a change to refer to multiple changes processors")))));
  }
  public void apply(final Entity metadata) {
    // Boxed so the anonymous callbacks can advance it; it counts the entities already handled and
    // serves as the skip offset of the next pack, e.g. with pack 100 the first call skips 0 and
    // the next skips 100.
    final Wrappers._int changesCount = new Wrappers._int(0);
    doUnit("Converted %d VcsChanges...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int convertedChanges = 0;
        Iterable<Entity> changes = QueryOperations.take(QueryOperations.skip(QueryOperations.<Entity>queryGetAll("VcsChange"), changesCount.value), pack);
        for (Entity change : Sequence.<Entity>fromIterable(changes)) {
          // Only the first linked processor is kept; any further entries in the list are not
          // carried over to the single link.
          Entity processor = QueryOperations.getFirst(AssociationSemantics.<Entity>getToMany(change, "processors"));
          DirectedAssociationSemantics.<Entity, Entity>setToOne(change, "processor", processor);
          convertedChanges++;
        }
        changesCount.value += convertedChanges;
        return convertedChanges;
      }
    });
    // Reset so the processor pass starts at the first ChangesProcessor instead of skipping as many
    // processors as changes were converted.
    changesCount.value = 0;
    doUnit("Twicked %d changes processors...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer pack) {
        int convertedProcessors = 0;
        Iterable<Entity> processors = QueryOperations.take(QueryOperations.skip(QueryOperations.<Entity>queryGetAll("ChangesProcessor"), changesCount.value), pack);
        for (Entity processor : Sequence.<Entity>fromIterable(processors)) {
          PrimitiveAssociationSemantics.<Integer>set(processor, "_int_element_order_VcsChange_processors", (Integer)null);
          convertedProcessors++;
        }
        changesCount.value += convertedProcessors;
        return convertedProcessors;
      }
    });
    ApplicationMetaDataImpl metaData = (ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(metadata, "ApplicationMetaData");
    metaData.saveAsAppliedRefactoring(this.getName(), metadata);
  }
}
