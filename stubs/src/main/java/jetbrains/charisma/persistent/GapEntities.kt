// Stand-in for the issue tracker that loads the plugin (the host is not available here).
// The host's REST entities the plugin uses, and the user of the current request.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException

val loggedInUser: Entity get() = (ServiceLocator.getBean("currentUser") as CurrentUserProvider).get()

interface ProjectPlugin

open class Project : XdDatabaseEntity() {
    override val xdEntity: XdProject get() = entity.toXd()

    fun canAccess() = Permission.READ_PROJECT.isPermitted(loggedInUser, entity)

    override fun canUpdate() = Permission.UPDATE_PROJECT.isPermitted(loggedInUser, entity)

    fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException("You can't update project ${xdEntity.shortName}")
    }
}

open class Issue : XdDatabaseEntity() {
    override val xdEntity: XdIssue get() = entity.toXd()

    fun assertUpdateAccess() {
        if (!Permission.UPDATE_ISSUE.isPermitted(loggedInUser, entity.getLink("project"))) {
            throw ForbiddenException("You can't update issue ${xdEntity.idReadable}")
        }
    }
}
