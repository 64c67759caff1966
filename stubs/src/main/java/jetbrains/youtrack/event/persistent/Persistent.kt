// Stand-in for the issue tracker's activity stream (the host is not available here).
// Stored events: when an entity of a type some change handler serves is added, an ADD event is
// stored for its issue; when such an entity is updated, an UPDATE event per changed member that
// the handler doesn't ignore, read back through the category that accepts that member; when such
// an entity is removed, the event handlers are shown its ADD events and may publish a removal
// into the ring buffer.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.ChangesTracker
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.event.InMemoryTransactionEventsData
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.database.LinkPolicy
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventTypeImpl
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class AbstractChangeHandler<T : Entity> {
    abstract val typeName: String
    abstract fun isNew(target: T): Boolean
    abstract fun isAlive(target: T): Boolean
    abstract fun isDeleted(target: T): Boolean
    abstract fun isIgnored(target: T): Boolean
    abstract fun getIgnoredProps(): Set<String>
    abstract fun getIgnoredLinks(): Set<String>
    abstract fun setCreationTime(target: T, createdBy: Entity, created: Long)
    abstract fun setIssue(target: T, event: Entity): Entity?
    abstract fun getIssue(target: T): Entity
}

class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>("Event")

    /** The entity the event is about, kept under the target link of its own type. */
    var target: Entity?
        get() = (entity.getProperty("targetType") as String?)?.let { entity.getLink(AbstractPersistentEventImpl.getTargetAssociationName(it)) }
        set(value) {
            entity.setProperty("targetType", value!!.type)
            entity.setLink(AbstractPersistentEventImpl.getTargetAssociationName(value.type), value)
        }

    /** The issue the event belongs to, kept under the target link of issues. */
    var issue: Entity?
        get() = entity.getLink(AbstractPersistentEventImpl.getTargetAssociationName("Issue"))
        set(value) {
            entity.setLink(AbstractPersistentEventImpl.getTargetAssociationName("Issue"), value)
        }
}

object AbstractPersistentEventImpl {
    @JvmStatic
    fun getTargetAssociationName(entityType: String) = "target$entityType"
}

interface EntityRemovedDTO {
    val issue: EntityId
    val target: EntityId
    val created: Long
    val timestamp: Long
    val entityAuthor: EntityId
    val changeAuthor: EntityId
    val category: EventCategory
    fun isAccessible(user: XdUser, project: XdProject): Boolean
}

interface EventHandler {
    fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean = false
    fun handleRemovedEvent(txn: EventProducerImpl.RingBufferTxn, event: Entity, data: InMemoryTransactionEventsData) {}
}

/** A stored UPDATE event, read as an event of the category that accepts its member. */
class MemberEvent(private val event: Entity, private val category: EventCategory) : Event {
    override fun getId() = event.id.localId
    override fun getTarget(): Entity = XdAbstractEvent(event).target!!
    override fun getSecondaryEntity(): Entity? = null
    override fun getTimestamp() = event.getProperty("timestamp") as Long
    override fun getAuthor(): Entity? = event.getLink("author")
    override fun getCategory() = category
    override fun getAddedLinks(): Iterable<Entity> = emptyList()
    override fun isVisible() = true
}

class EventProducerImpl(
        private val changeHandlers: Collection<AbstractChangeHandler<Entity>>,
        private val eventHandlers: Collection<EventHandler>,
        private val memberCategories: Collection<EntityMemberEventCategory>) : TransientEntityStore.FlushListener {

    /** The slots one transaction writes its removals into. */
    class RingBufferTxn {
        val published = mutableListOf<EntityRemovedDTO>()
        val next = Slot()

        inner class Slot {
            fun set(dto: EntityRemovedDTO) {
                published.add(dto)
            }
        }
    }

    /** Every removal published, oldest first. */
    val ringBuffer = mutableListOf<EntityRemovedDTO>()

    fun install(store: TransientEntityStore) {
        changeHandlers.forEach {
            store.setLinkPolicy("Event", AbstractPersistentEventImpl.getTargetAssociationName(it.typeName), LinkPolicy(LinkPolicy.Action.KEEP, null))
        }
        store.addFlushListener(this)
    }

    override fun flushed(added: List<Entity>, updated: List<Array<Entity>>, removed: List<Entity>) {
        val author = (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()
        val now = System.currentTimeMillis()
        val store = TransientEntityStore.getInstance()
        fun handlersOf(target: Entity) = changeHandlers.filter { store.isA(target.type, it.typeName) && !it.isIgnored(target) }
        for (target in added) {
            for (handler in handlersOf(target)) {
                handler.setCreationTime(target, author, now)
                newEvent(EventTypeImpl.ADD, handler, target, author, now)
            }
        }
        for ((before, target) in updated) {
            for (handler in handlersOf(target)) {
                val entity = target as TransientEntityImpl
                for (member in (entity.changedProperties(before) - handler.getIgnoredProps()) + (entity.changedLinks(before) - handler.getIgnoredLinks())) {
                    newEvent(EventTypeImpl.UPDATE, handler, target, author, now).setProperty("member", member)
                }
            }
        }
        if (removed.isEmpty()) return
        val data = InMemoryTransactionEventsData(author, ChangesTracker(removed), now)
        val txn = RingBufferTxn()
        for (event in QueryOperations.queryGetAll<Entity>("Event")) {
            for (handler in eventHandlers) {
                handler.handleRemovedEvent(txn, event, data)
            }
        }
        ringBuffer.addAll(txn.published)
    }

    private fun newEvent(type: EnumConst, handler: AbstractChangeHandler<Entity>, target: Entity, author: Entity?, now: Long): Entity {
        val event = DnqUtils.getCurrentTransientSession().newEntity("Event")
        event.setLink("type", type.get())
        XdAbstractEvent(event).target = target
        event.setLink("author", author)
        event.setProperty("timestamp", now)
        handler.setIssue(target, event)
        return event
    }

    /** The issue's UPDATE events that the current user sees, each through the category that accepts its member. */
    fun memberEvents(issue: Entity): List<Event> = QueryOperations.queryGetAll<Entity>("Event")
            .filter { XdAbstractEvent(it).issue == issue && it.getLink("type") == EventTypeImpl.UPDATE.get() }
            .mapNotNull { event ->
                memberCategories.firstOrNull { it.acceptedMemberName == event.getProperty("member") && event.getLink(AbstractPersistentEventImpl.getTargetAssociationName(it.entityType)) != null }
                        ?.let { (it as EventCategory).createProxyEvent(MemberEvent(event, it)) }
            }
            .filter { it.isVisible }
}
