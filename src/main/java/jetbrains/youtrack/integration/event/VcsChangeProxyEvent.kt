/*
 * Wraps a VCS change event under a category and shows it only when the logged-in user can access
 * the XdVcsChange that is the event's target.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.ProxyEventAdapter
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

class VcsChangeProxyEvent(event: Event, category: EventCategory) : ProxyEventAdapter(event, category) {
    override fun isVisible(): Boolean {
        return event.target.toXd<XdVcsChange>().canAccess(loggedInUser.toXd<XdUser>())
    }
}
