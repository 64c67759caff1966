/*
 * Presents a VCS change event as an activity item: the wrapped change is the only added entry, and
 * removed is always empty.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityItemImpl
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.toXd

open class VcsChangeActivityItem(event: Event? = null) : ActivityItemImpl(event) {
    open val author: User
        get() {
            // If the change has no user, or that user has no entity, this falls back to a
            // VcsUnresolvedUser that wraps undefinedUserEntity together with this change.
            return event.target.toXd<XdVcsChange>().user?.let { it.entity?.let { XodusDatabase.wrap(User::class.java, it) } }
                ?: XodusDatabase.wrap(VcsUnresolvedUser::class, undefinedUserEntity, event.target.toXd<XdVcsChange>())
        }
    override val added: List<VcsChange>
        get() = vcsChanges()
    override val removed: List<VcsChange>
        get() = emptyList()

    private fun vcsChanges(): List<VcsChange> {
        return listOf(XodusDatabase.wrap(VcsChange::class.java, event.target))
    }
}
