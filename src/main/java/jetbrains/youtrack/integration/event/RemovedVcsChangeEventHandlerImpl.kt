/*
 * Turns deleted VCS changes into removal events: when a persistent ADD event points at a VcsChange
 * that this transaction removed, a VcsChangeRemovedDTO for the change's issue is written to the
 * ring buffer transaction. The DTO keeps only ids and timestamps; when it is later read, the
 * category comes from the Spring bean and access checking reloads the processor entities from
 * their stored ids.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.EntityRemovedDTO
import jetbrains.youtrack.event.persistent.EventHandler
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.gaprest.undefinedUserEntity
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class RemovedVcsChangeEventHandlerImpl : EventHandler {

    /**
     * Adds nothing of its own and returns whatever the EventHandler default returns.
     */
    override fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean {

        return super.handleEvent(txn, issue, value)

    }

    // Publishes a removal DTO when the VCS change targeted by an ADD event has been deleted in this transaction
    override fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {
        // Events without an author in the transaction data are skipped.
        val author = data.author ?: return
        // The link name is built from the VCS_CHANGE constant, so events with no VcsChange target
        // stop here.
        val vcsChange = event.getLink(AbstractPersistentEventImpl.getTargetAssociationName(VCS_CHANGE)) ?: return
        // All three checks must pass: the target has type VcsChange, the changes tracker reports
        // it removed, and the event is an ADD event. The cast assumes the linked entity is a
        // TransientEntity.
        if (vcsChange.type == VCS_CHANGE && data.changesTracker.isRemoved(vcsChange as TransientEntity) && EventTypeImpl.ADD.get() == event.getLink("type")) {
            // A missing target issue also stops processing, so no DTO is written without an issue
            // id.
            val targetIssue = event.getLink(AbstractPersistentEventImpl.getTargetAssociationName("Issue")) ?: return

            val vcsChangeXd = vcsChange.toXd<XdVcsChange>()
            txn.next.set(
                VcsChangeRemovedDTO(
                    targetIssue.id,
                    vcsChange.id,
                    vcsChangeXd.getCreated(),
                    data.timestamp,
                    vcsChangeXd.user?.entityId ?: undefinedUserEntity.id,
                    author.id,
                    vcsChangeXd.processors.asIterable().map { it.entityId }
                )
            )
        }
    }

    /**
     * A data class, so equality compares the seven constructor values only, the processors
     * included.
     */
    data class VcsChangeRemovedDTO(
            override val issue: EntityId,
            override val target: EntityId,
            override val created: Long,
            override val timestamp: Long,
            override val entityAuthor: EntityId,
            override val changeAuthor: EntityId,
            private val processors: Collection<EntityId>
    ) : EntityRemovedDTO {
        /**
         * This is a getter and not a stored field, so the bean is looked up on every access and
         * takes no part in equality.
         */
        override val category: EventCategory
            get() = ServiceLocator.getBean("vcsChangeCategory") as EventCategory

        override fun isAccessible(user: XdUser, project: XdProject): Boolean {
            // The access check is delegated to XdVcsChange.canAccess. Each stored processor id is
            // turned back into an XdVcsChangeProcessor only as the sequence is iterated.
            return XdVcsChange.canAccess(user, processors.asSequence().map { toTransientEntity(it, transientEntityStore).toXd<XdVcsChangeProcessor>() }.asIterable())
        }
    }

    companion object {
        /**
         * Used both as an entity type name and to build the target association name.
         */
        val VCS_CHANGE = "VcsChange"
    }
}
