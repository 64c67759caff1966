/*
 * Supplies an issue's VCS change records as events. The direct and reverse reads both first check
 * the selector against a single category looked up by bean name. Each then queries the XdVcsChange
 * entities linked to the selector's issue and wraps every match as a VcsChangeAddEvent bound to
 * that issue. Only the direct read can narrow results by a "fetched" timestamp range.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.api.events.EventSource
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class VcsChangeEventSource : EventSource {
    override fun getOrdinal() = 400
    override fun getType() = TYPE
    /**
     * Resolved from the service locator on every access rather than stored in a field.
     */
    private val category: EventCategory
        get() = ServiceLocator.getBean("vcsChangeCategory") as EventCategory
    override fun getCategories() = listOf(category)
    override fun matchCategories(selector: EventSelector): Boolean {
        val selectedCategories = selector.categories
        // A null category list matches everything. A non-null list, even an empty one, matches
        // only if it contains this source's category.
        return selectedCategories?.contains(category) ?: true
    }

    override fun getDirectEvents(selector: EventSelector): Iterable<Event> {
        if (!matchCategories(selector)) return emptyList()
        val issue: XdIssue = selector.issue.toXd()
        // If the selector yields a range node for "fetched", it is ANDed with the issue link.
        // Otherwise only the issue link filters the changes.
        val link: NodeBase = selector.createTimestampRangeNode("fetched")?.let {
            And(LinkEqual("issue", selector.issue), it)
        } ?: LinkEqual("issue", selector.issue)
        return XdVcsChange.query(link).asIterable().map { vcsChange -> VcsChangeAddEvent(vcsChange, issue) }
    }

    override fun getReverseEvents(selector: EventSelector): Iterable<Event> {
        if (!matchCategories(selector)) return emptyList()
        val issue: XdIssue = selector.issue.toXd()
        // This ignores any timestamp range and walks the same issue-scoped changes in reversed
        // order. Raw entities are converted back to XdVcsChange before wrapping.
        return QueryOperations.reverse(XdVcsChange.filter { eq(it.issue, issue) }.entityIterable).map { vcsChange ->
            VcsChangeAddEvent(
                vcsChange.toXd(),
                issue
            )
        }
    }

    companion object {

        const val TYPE = "VcsChange"
    }
}
