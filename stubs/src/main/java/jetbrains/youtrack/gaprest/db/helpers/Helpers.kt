// Stand-in for the host's REST entity layer over the store (the real library is not available here).
// Link delegates of REST entities. directed: a link; directed_many: a to-many link; virtual: the
// entities of a type whose link points back at this one, as a collection that links what is added.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.GapProperty
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.reflect.KClass

fun <T : XdDatabaseEntity> directed(cls: KClass<T>) = GapProperty<T?>(null,
        { e, name -> e.entity.getLink(name)?.let { XodusDatabase.wrap(cls.java, it) } },
        { e, name, value -> e.entity.setLink(name, value?.find()?.entity) })

fun <T : XdDatabaseEntity> directed_many(cls: KClass<T>) = GapProperty<Collection<T>>(emptyList(),
        { e, name -> e.entity.getLinks(name).map { XodusDatabase.wrap(cls.java, it) } },
        { e, name, value ->
            e.entity.getLinks(name).forEach { old -> e.entity.deleteLink(name, old) }
            value.forEach { e.entity.addLink(name, it.find().entity) }
        })

class VirtualLink<T : XdDatabaseEntity>(private val cls: KClass<T>, private val link: String) {
    private var type: String = cls.java.simpleName

    fun by(entityType: String) = apply { type = entityType }

    fun resource(resource: Any) = GapProperty<Collection<T>>(emptyList(),
            { e, _ -> Linked(e.entity) },
            { e, _, value -> value.forEach { it.find().entity.setLink(link, e.entity) } })

    private inner class Linked(private val owner: Entity) : AbstractMutableCollection<T>() {
        private fun linked() = QueryOperations.query<Entity>(null, type, LinkEqual(link, owner)).map { XodusDatabase.wrap(cls.java, it) }
        override val size: Int get() = linked().size
        override fun iterator(): MutableIterator<T> = linked().toMutableList().iterator()
        override fun add(element: T): Boolean = element.find().entity.setLink(link, owner)
    }
}

fun <T : XdDatabaseEntity> virtual(cls: KClass<T>, link: String) = VirtualLink(cls, link)
