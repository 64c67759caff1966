// Stand-in for the host's REST entity layer over the store (the real library is not available here).
package jetbrains.youtrack.gaprest.db

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlin.reflect.KClass

object XodusDatabase {
    /** The REST entity of the class over the stored entity. */
    fun <T : XdDatabaseEntity> wrap(cls: Class<T>, entity: Entity): T =
            cls.getDeclaredConstructor().newInstance().also { it.stored = entity }

    /** The same, built by the constructor that takes these arguments. */
    fun <T : XdDatabaseEntity> wrap(cls: KClass<T>, entity: Entity, vararg args: Any?): T =
            cls.constructors.first { it.parameters.size == args.size }.call(*args).also { it.stored = entity }

    /** The entity type a persistent class serves. */
    fun getName(cls: KClass<out BasePersistentClassImpl>): String = cls.java.simpleName.removeSuffix("Impl")
}
