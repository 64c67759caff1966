// Stand-in for the persistence DSL's queries (the real library is not available here). A query
// is evaluated anew over the in-memory store each time it is read; a filter clause is evaluated
// against each entity in turn.
package kotlinx.dnq.query

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    val entityIterable: Iterable<Entity>
}

class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> Iterable<Entity>) : XdQuery<T> {
    override val entityIterable: Iterable<Entity> get() = source().filter { !(it as TransientEntity).isRemoved }
}

/** The entities one to-many link of an owner points at. */
class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>, private val owner: Entity, private val link: String) : XdQuery<T> {
    override val entityIterable: Iterable<Entity> get() = owner.getLinks(link)
    fun add(item: T) = owner.addLink(link, item.entity)
}

class XdSearchingNode(val matches: Boolean)

object FilteringContext {
    infix fun <T> T.eq(value: T) = XdSearchingNode(this == value)
    @JvmName("eqValues")
    fun <T> eq(left: T, right: T) = XdSearchingNode(left == right)
    infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode(matches && other.matches)
}

/**
 * Each read calls the clause once for every entity and keeps those whose node matches, while
 * Xodus-DNQ runs the clause once to build a query that the store evaluates, so a clause with side
 * effects behaves differently here.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
        XdQueryImpl(entityType) { entityIterable.filter { FilteringContext.clause(it.toXd()).matches } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> =
        XdQueryImpl(this) { all().entityIterable.filter { node.matches(it) } }

infix fun <T : XdEntity, R> KProperty1<T, R>.eq(value: R): NodeBase =
        if (value is XdEntity?) LinkEqual(name, value?.entity) else PropertyEqual(name, value)

infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
        XdQueryImpl(entityType) { other.entityIterable.toSet().let { right -> entityIterable.filter { it in right } } }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) {
    elements.asSequence().toList().forEach { add(it) }
}
