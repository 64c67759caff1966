/*
 * Defines the "VCS_STATE" event category, which covers changes to the "state" member of
 * XdVcsChange entities. Its events are wrapped in VcsChangeProxyEvent so visibility is checked per
 * user. Targets are exposed as the VcsChange type through XodusDatabase.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategory
import jetbrains.youtrack.event.category.PropertyCategory
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.VcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChange
import org.springframework.stereotype.Service

/**
 * This bean name differs from "vcsChangeCategory", which VcsChangeEventSource looks up.
 */
@Service("vcsChangeStateCategory")
open class VcsChangeStateCategory : AbstractEventCategory("VCS_STATE"), EntityMemberEventCategory, PropertyCategory {
    override fun getEntityType() = XdVcsChange.entityType

    override fun getAcceptedMemberName() = "state"

    override fun createProxyEvent(e: Event): Event = VcsChangeProxyEvent(e, this)

    override fun wrapTarget(target: Entity): VcsChange =
        XodusDatabase.wrap(VcsChange::class.java, target)
}
