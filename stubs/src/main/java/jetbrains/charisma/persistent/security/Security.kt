// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

/** Whether the user has the permission in some project or everywhere. */
fun hasPermission(user: Entity, permission: Permission): Boolean =
        permission.isPermitted(user, null) || QueryOperations.queryGetAll<Entity>("Project").any { permission.isPermitted(user, it) }

open class UserGroup : XdDatabaseEntity() {
    override val xdEntity: XdUserGroup get() = entity.toXd()

    /** A group is seen by its members and by those who may read the application's settings. */
    fun canAccess() = UserGroupImpl.contains(entity, loggedInUser) || hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

    companion object {
        /** The stored group a request names. */
        fun updateNotNull(group: UserGroup): UserGroup = group.find()
    }
}

/** Serves the groups of an entity as a sub-resource. */
class ChildLinkGroupFactory<T>
