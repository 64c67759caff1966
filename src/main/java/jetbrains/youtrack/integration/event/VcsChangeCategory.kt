/*
 * Registered as the "vcsChangeCategory" bean, which both the removal DTO and the add event look up
 * by that name. It ties the VCS_INTEGRATION category to the XdVcsChange entity type and supplies
 * the proxy event, the filter field, the REST wrapper and the activity item for its events.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.AddEntityCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.VcsChange
import jetbrains.youtrack.integration.gaprest.VcsChangeActivityItem
import jetbrains.youtrack.integration.persistence.XdVcsChange
import org.springframework.stereotype.Service

@Service("vcsChangeCategory")
open class VcsChangeCategory : AbstractEventCategory("VCS_INTEGRATION"), AddEntityCategory {

    override fun createProxyEvent(e: Event): Event = VcsChangeProxyEvent(e, this)

    /**
     * Every call returns a new VcsChangeFilterField, whatever the event.
     */
    override fun getField(event: Event): IField? = VcsChangeFilterField()
    override fun getEntityType() = XdVcsChange.entityType

    /**
     * Wraps the raw target entity as the REST VcsChange type.
     */
    override fun wrapTarget(target: Entity): VcsChange = XodusDatabase.wrap(VcsChange::class.java, target)

    override fun createActivity(e: Event) = VcsChangeActivityItem(e)
}
