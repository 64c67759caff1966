// Stand-in for the persistence DSL (the real library is not available here). Link delegates read
// and write the wrapped entity's links. When a class is first built, each link gives the store
// its delete rules: onTargetDelete names what becomes of this entity when the linked one is
// deleted; onDelete = CASCADE deletes the linked ones with this entity; a required link
// (xdLink1, xdLink1_N) is required of the type that declares it.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class XdLinkProvider<D>(private val onDelete: OnDeletePolicy?, private val onTargetDelete: OnDeletePolicy?, private val dbName: String?, private val required: Boolean, private val delegate: (String) -> D) {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): D {
        val name = dbName ?: property.name
        val owner = XdModel.entityTypeOf(thisRef.javaClass)
        if (onTargetDelete != null && owner != null) {
            TransientEntityStore.getInstance().setLinkPolicy(owner, name, onTargetDelete.linkPolicy)
        }
        if (onDelete == OnDeletePolicy.CASCADE && owner != null) {
            TransientEntityStore.getInstance().setCascadeOnDelete(owner, name)
        }
        if (required) {
            XdModel.declaringTypeOf(property)?.let { TransientEntityStore.getInstance().setRequired(it, name) }
        }
        return delegate(name)
    }
}

class XdToOneLink<R : XdEntity?>(private val name: String, private val required: Boolean) : ReadWriteProperty<XdEntity, R> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): R {
        val target = thisRef.entity.getLink(name)
        if (target == null && required) {
            throw IllegalStateException("Required link $name of ${thisRef.entity} is not set")
        }
        return target?.toXd<XdEntity>() as R
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: R) {
        thisRef.entity.setLink(name, value?.entity)
    }
}

class XdToManyLink<T : XdEntity>(private val name: String, private val target: XdEntityType<T>) : kotlin.properties.ReadOnlyProperty<XdEntity, XdMutableQuery<T>> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = XdMutableQuery(target, thisRef.entity, name)
}

fun <T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdLinkProvider(onDelete, onTargetDelete, dbPropertyName, false) { XdToOneLink<T?>(it, false) }

fun <T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdLinkProvider(onDelete, onTargetDelete, dbPropertyName, true) { XdToOneLink<T>(it, true) }

fun <T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdLinkProvider(onDelete, onTargetDelete, dbPropertyName, false) { XdToManyLink(it, entityType) }

fun <T : XdEntity> xdLink1_N(entityType: XdEntityType<T>, dbPropertyName: String? = null, onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
        XdLinkProvider(onDelete, onTargetDelete, dbPropertyName, true) { XdToManyLink(it, entityType) }
