/*
 * Tells the generic change-tracking handler how to treat XdVcsChange entities. New and removed
 * status come from the DNQ wrapper, and changes whose issue is a draft are ignored. Most
 * properties and links, including "fetched", are excluded; "state" is not. The event recorded for
 * a change is attached to the change's issue, and its creation time is written into the change's
 * "fetched" property.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.AbstractChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

@Component
class VcsChangeHandler : AbstractChangeHandler<Entity>() {

    override fun isNew(vcsChange: Entity): Boolean {
        return vcsChange.toXd<XdVcsChange>().isNew
    }

    override fun isAlive(vcsChange: Entity): Boolean {
        // A change counts as alive whenever it is not removed, so a new change is also alive.
        return !isDeleted(vcsChange)
    }

    override fun isDeleted(vcsChange: Entity): Boolean {
        return vcsChange.toXd<XdVcsChange>().isRemoved
    }

    override fun isIgnored(vcsChange: Entity): Boolean {
        // This follows the issue link, so it expects every change to have an issue.
        return vcsChange.toXd<XdVcsChange>().issue.isDraft
    }

    override fun getIgnoredProps(): Set<String> {
        return IGNORED_PROPERTIES
    }

    override fun getIgnoredLinks(): Set<String> {
        return IGNORED_LINKS
    }

    override fun setCreationTime(target: Entity, createdBy: Entity, created: Long) {
        // The stored time becomes the "fetched" value that VcsChangeEventSource filters its
        // timestamp ranges on.
        target.toXd<XdVcsChange>().fetched = created
    }

    override val typeName: String
        get() = XdVcsChange.entityType

    /**
     * The event belongs to the change's issue; its target stays the change entity itself.
     */
    override fun setIssue(target: Entity, event: Entity): Entity? {
        // This delegates to getIssue, so both methods always report the same issue for a target.
        val issue = getIssue(target)
        event.toXd<XdAbstractEvent>().issue = issue
        return issue
    }

    override fun getIssue(target: Entity): Entity {
        return target.toXd<XdVcsChange>().issue.entity
    }

    companion object {
        private val IGNORED_PROPERTIES = setOf(
            "userName", "userNotFoundReason", "hubUserNotFoundReason",
            "date", "comment", "version", "branch", "files", "commandExecutionInfos", "id", "fetched"
        )
        private val IGNORED_LINKS = setOf("user", "issue", "processors", "processor")
    }
}
