// Stand-in for the persistence DSL (the real library is not available here). An XdEntity wraps a
// stored entity; each entity type is the companion object of its class, and XdModel maps the
// store's entity types to those classes.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer
import java.lang.reflect.Proxy
import kotlin.jvm.internal.CallableReference
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

open class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    open fun delete() {
        DnqUtils.getCurrentTransientSession().remove(entity)
    }

    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity)

abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String

    /** The class whose companion this type is. */
    open val xdClass: Class<*> get() = javaClass.enclosingClass

    fun all(): XdQuery<T> = XdQueryImpl(this) { TransientEntityStore.getInstance().getAll(entityType) }

    fun wrap(entity: Entity): T = entity.toXd()

    fun new(init: T.() -> Unit = {}): T =
        wrap(DnqUtils.getCurrentTransientSession().newEntity(entityType)).apply(init)
}

abstract class XdNaturalEntityType<out T : XdEntity>(
        private val name: String? = null,
        val storeContainer: StoreContainer? = null) : XdEntityType<T>() {
    override val entityType: String get() = name ?: xdClass.simpleName.removePrefix("Xd")
}

/**
 * Maps each registered entity type to its class, gives the store the type hierarchy of those
 * classes, and collects the delete rules of their links by building each concrete class once.
 */
object XdModel {
    private val types = linkedMapOf<String, XdEntityType<*>>()

    fun register(vararg entityTypes: XdEntityType<*>) {
        entityTypes.forEach { types[it.entityType] = it }
        val store = TransientEntityStore.getInstance()
        for (type in types.values) {
            generateSequence(type.xdClass.superclass) { it.superclass }
                    .mapNotNull { c -> types.values.firstOrNull { it.xdClass == c } }
                    .firstOrNull()?.let { store.setSuperType(type.entityType, it.entityType) }
        }
        entityTypes.filter { !java.lang.reflect.Modifier.isAbstract(it.xdClass.modifiers) }.forEach {
            it.xdClass.getConstructor(Entity::class.java).newInstance(placeholder)
        }
    }

    /** Runs the entity class's beforeFlush at each flush of the store. */
    fun installHooks(store: TransientEntityStore) {
        store.addBeforeFlushHook { e ->
            typeOf(e.type)?.takeUnless { java.lang.reflect.Modifier.isAbstract(it.xdClass.modifiers) }?.let { e.toXd<XdEntity>().beforeFlush() }
        }
    }

    fun clear() = types.clear()

    fun entityTypeOf(xdClass: Class<*>): String? = generateSequence(xdClass) { it.superclass }
            .mapNotNull { c -> types.values.firstOrNull { it.xdClass == c }?.entityType }.firstOrNull()

    /** The entity type of the class that declares the property. */
    fun declaringTypeOf(property: KProperty<*>): String? = entityTypeOf(((property as CallableReference).owner as KClass<*>).java)

    fun typeOf(entityType: String): XdEntityType<*>? {
        val store = TransientEntityStore.getInstance()
        return generateSequence(entityType) { store.getSuperType(it) }.mapNotNull { types[it] }.firstOrNull()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : XdEntity> toXd(entity: Entity): T {
        val type = typeOf(entity.type) ?: throw IllegalArgumentException("No entity class for ${entity.type}")
        return type.xdClass.getConstructor(Entity::class.java).newInstance(entity) as T
    }

    private val placeholder = Proxy.newProxyInstance(Entity::class.java.classLoader, arrayOf(Entity::class.java)) { _, _, _ -> null } as Entity
}

fun <T : XdEntity> Entity.toXd(): T = XdModel.toXd(this)
