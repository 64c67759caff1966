// Stand-in for the host's REST entity layer over the store (the real library is not available here).
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityId
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()

/** A REST entity over a stored entity; a request one finds its stored entity by its id. */
abstract class XdDatabaseEntity : Entity() {
    var stored: jetbrains.exodus.entitystore.Entity? = null

    val isStored: Boolean get() = stored != null

    val entity: jetbrains.exodus.entitystore.Entity
        get() = stored ?: find().stored!!

    open val xdEntity: XdEntity get() = entity.toXd()

    override val id: String get() = stored?.toIdString() ?: super.id

    open fun updateFrom(that: Entity) {}

    /** Unless an entity says otherwise, application admins update it. */
    open fun canUpdate(): Boolean = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    /** Each property an update sets is checked here; any by default. */
    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = true

    open fun delete() = xdEntity.delete()
}

abstract class EnumXdEntity : XdDatabaseEntity()

/** The stored entity a request names by id, as the request's own class; 404 when there is none. */
@Suppress("UNCHECKED_CAST")
fun <T : XdDatabaseEntity> T.find(): T {
    if (isStored) return this
    val found = try {
        TransientEntityStore.getInstance().getEntity(EntityId.fromString(id))
    } catch (e: RuntimeException) {
        null
    }
    if (found == null || (found as TransientEntity).isRemoved) throw NotFoundException("No entity with id $id")
    var cls: Class<*> = javaClass
    while (cls.name.contains("$$")) cls = cls.superclass
    return XodusDatabase.wrap(cls as Class<T>, found)
}

/** Links the stored entity the request names, where the request has the link and it may be updated. */
@Suppress("UNCHECKED_CAST")
fun <T : XdDatabaseEntity, V : XdDatabaseEntity?> T.applyLink(that: Entity, property: KMutableProperty1<T, V>) =
        apply(that, property) { property.get(it)?.find() as V }
