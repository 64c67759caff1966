/*
 * Maps a stored VCS server to a REST entity with a url, an enabled flag, the last fetch time, an
 * SSL key and its child changes processors. Subclasses pick the processor resource type and the
 * persistent processor class, and together these configure the virtual changesProcessors link.
 * Reading lastFetchStart or sslKey, and accessing the entity at all, needs admin-read or
 * project-update permission. Changing any property other than changesProcessors needs admin-update
 * permission.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.virtual
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class VcsServer<Type : ChangesProcessor> : XdDatabaseEntity(), Secured {
    /**
     * Reinterprets the underlying entity as an XdVcsServer on each read.
     */
    override val xdEntity: XdVcsServer get() = entity.toXd<XdVcsServer>()

    var url by string()

    var enabled by boolean()

    open val lastFetchStart: Long by long().filter(securityFilter)

    var sslKey by directed<StorageEntry>(StorageEntry::class).filter(securityFilter)

    /**
     * Subclass overrides are called here during base-class construction, before any subclass
     * fields are initialized.
     */
    var changesProcessors: Collection<Type> by virtual<Type>(changesProcessorClass(), "server")
            .by(XodusDatabase.getName(changesProcessorMpsClass()))
            .resource(ChildEntitySequenceResourceFactory(changesProcessorClass().java))

    abstract fun changesProcessorClass(): KClass<Type>

    abstract fun changesProcessorMpsClass(): KClass<out ChangesProcessorImpl>

    override fun updateFrom(that: Entity) {
        apply(that, VcsServer<*>::url)
        apply(that, VcsServer<*>::enabled)
        applyLink(that, VcsServer<*>::sslKey)
        // The processor list is converted by resolving each element with find into a mutable list
        // before it is applied.
        apply(that, VcsServer<Type>::changesProcessors, { x: VcsServer<Type> -> x.changesProcessors.map { it.find() }.toMutableList() })
    }

    // Processors may be updated by anyone with access; other properties need update rights
    override fun canUpdateProperty(property: KProperty1<*, *>) = property.name == "changesProcessors" || super.canUpdate()

    override fun canAccess() = hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || hasPermission(loggedInUser, Permission.UPDATE_PROJECT)

    override fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    companion object {
        // Used by lastFetchStart and sslKey. It checks the same permissions as canAccess and
        // ignores both the server and the value.
        val securityFilter = { _: VcsServer<*>, _: Any? ->
            hasPermission(loggedInUser, Permission.ADMIN_READ_APP) || hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
        }
    }
}
