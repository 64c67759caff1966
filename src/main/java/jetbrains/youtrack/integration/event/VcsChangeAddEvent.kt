/*
 * Presents a VcsChange attached to an issue as an event. The issue is the base entity, and the
 * change serves as the target, the secondary entity and the only added link. The id comes from the
 * change's local id, and the category is the shared vcsChangeCategory bean.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.AbstractDummyEvent
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdIssue

class VcsChangeAddEvent(val vcsChange: XdVcsChange, issue: XdIssue) : AbstractDummyEvent(issue.entity) {

    override fun getId(): Long = vcsChange.entityId.localId

    override fun getSecondaryEntity(): Entity? = vcsChange.entity

    override fun getTarget() = vcsChange.entity

    override fun getTimestamp(): Long {
        // The fetch time comes first, then the change date in millis; if both are missing, the
        // exception names the id and the issue's readable id.
        return vcsChange.fetched ?: vcsChange.date?.millis
        ?: throw RuntimeException("Vcs change: [${getId()}:${vcsChange.issue.idReadable}] has neither fetch time nor creation date")
    }

    override fun getAuthor(): Entity =
        vcsChange.user?.entity ?: ServiceLocator.getBean("undefinedUser") as Entity

    override fun getCategory(): EventCategory = ServiceLocator.getBean("vcsChangeCategory") as EventCategory

    override fun getAddedLinks(): Iterable<Entity> {
        return listOf(vcsChange.entity)
    }

}
