/*
 * Tests how stored VCS changes show up as issue activity: direct and reverse events, visibility by
 * processor access, state change events, activity items naming the committer or an unresolved
 * user, draft issues, removal events and the filter field. Most tests first run process() so the
 * example repository's commits are attached as changes to the project's issues.
 */
package jetbrains.youtrack.integration.event

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.gaprest.VcsChangeActivityItem
import jetbrains.youtrack.integration.gaprest.VcsUnresolvedUser
import jetbrains.youtrack.integration.gaprest.undefinedUserEntity
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.rest.Change
import jetbrains.youtrack.integration.rest.IssueIssueIdVcschangesResource
import jetbrains.youtrack.integration.vcs.VcsMethods
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ActivityTest : HostTest() {
    private val source = VcsChangeEventSource()
    /**
     * Read from the host on each access, so it is the bean of the host started in the base class
     * setup.
     */
    private val category get() = Host.getBean<EventCategory>("vcsChangeCategory")
    private fun issue(id: String) = IssueImpl.fromId(id)
    /**
     * from is the lower bound of the event range; null categories means every category.
     */
    private fun events(id: String, categories: List<EventCategory>? = null, from: Long? = null) =
        source.getDirectEvents(EventSelector(issue(id), categories, from, null)).toList()

    @Test
    fun changesOfAnIssueAreItsEventsWithinTheFetchedRange() {
        // Taken before processing so each change's fetched stamp can be checked to be no earlier.
        val before = System.currentTimeMillis()
        process()
        tx {
            val events = events("PRJ-1")
            val changes = VcsMethods.getChanges(issue("PRJ-1")).toList()
            // Each event carries the change's local id, in the order the changes query returns
            // them; reverse events list the same changes backwards.
            assertEquals(changes.map { it.id.localId }, events.map { it.id })
            assertEquals(changes.reversed(), source.getReverseEvents(EventSelector(issue("PRJ-1"), null, null, null)).map { it.target })
            val fetched = changes[0].getProperty("fetched") as Long
            assertTrue(fetched >= before)
            assertEquals(listOf(fetched, this["alice"], category), events[0].let { listOf(it.timestamp, it.author, it.category) })
            assertEquals(listOf(changes[0]), events[0].addedLinks.toList())
            // A range starting a minute after the fetch stamp holds no change of this issue.
            assertEquals(emptyList<Any>(), events("PRJ-1", from = fetched + 60000))
            // Changes are events of the change category only, so asking for the state category
            // alone yields nothing.
            assertEquals(emptyList<Any>(), events("PRJ-1", listOf(Host.getBean("vcsChangeStateCategory"))))
            // The PRJ-2 commit matches no user, so its event is authored by the undefined user
            // entity.
            assertEquals(undefinedUserEntity, events("PRJ-2").single().author)
            // Without a fetched stamp the event time falls back to the commit date, and with
            // neither the timestamp read throws.
            changes[0].setProperty("fetched", null)
            assertEquals((changes[0].getProperty("date") as Long), events("PRJ-1")[0].timestamp)
            changes[0].setProperty("date", null)
            assertThrows<RuntimeException> { events("PRJ-1")[0].timestamp }
        }
    }

    @Test
    fun eventsAreShownToWhoMaySeeAProcessorOfTheChange() {
        process()
        // A freshly created user outside the project's groups must see neither category's proxy
        // event.
        val outsider = tx { UserImpl.create("eve", "Eve", null) }
        for (c in listOf(category, Host.getBean<EventCategory>("vcsChangeStateCategory"))) {
            assertTrue(tx { c.createProxyEvent(events("PRJ-1")[0]).isVisible })
            assertFalse(tx(outsider) { c.createProxyEvent(events("PRJ-1")[0]).isVisible })
        }
    }

    @Test
    fun aStateChangeIsAnEventShownToWhoMaySeeTheChangeAndAnIgnoredPropertyIsNone() {
        process()
        val change = tx { VcsMethods.getChanges(issue("PRJ-1")).first() }
        fun stored() = tx { QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("Event")) }
        val before = stored()
        // Marking the change not relevant (state 2) through the REST resource is expected to store
        // exactly one event; the comment and fetched edits on the next line must store none.
        tx { IssueIssueIdVcschangesResource().post("PRJ-1", null, Host.body("""{"id":"${change.toIdString()}","state":2}""", Change::class.java)) }
        tx { change.setBlobString("comment", "edited"); change.setProperty("fetched", 1L) }
        assertEquals(before + 1, stored())
        tx {
            // The stored event is a VCS_STATE proxy event targeting the change, authored by the
            // user who posted.
            val event = Host.getEventProducer().memberEvents(issue("PRJ-1")).single()
            assertEquals(listOf("VCS_STATE", change, this["lead"]), listOf(event.category.name, event.target, event.author))
            assertTrue(event is VcsChangeProxyEvent)
        }
        val outsider = tx { UserImpl.create("eve", "Eve", null) }
        // For a user who cannot see the processor, member events come back empty rather than
        // failing.
        assertEquals(emptyList<Any>(), tx(outsider) { Host.getEventProducer().memberEvents(issue("PRJ-1")) })
    }

    @Test
    fun activityItemNamesTheCommitterOrTheUnresolvedUser() {
        process()
        tx {
            // The item names the resolved committer, adds only the change and removes nothing.
            val item = VcsChangeActivityItem(events("PRJ-1")[0])
            assertEquals("alice", item.author.xdEntity.login)
            assertEquals(listOf(VcsMethods.getChanges(issue("PRJ-1")).first()), item.added.map { it.entity })
            assertEquals(emptyList<Any>(), item.removed)
            assertEquals("Stranger", (VcsChangeActivityItem(events("PRJ-2")[0]).author as VcsUnresolvedUser).name)
        }
    }

    @Test
    fun changesOfDraftsAreNotStampedNorStored() {
        // Marking PRJ-3 a draft before processing means its change is still stored but gets no
        // fetched stamp, and the total stored event count is expected to be 3.
        tx { issue("PRJ-3").setProperty("draft", true) }
        process()
        tx {
            assertNull(VcsMethods.getChanges(issue("PRJ-3")).single().getProperty("fetched"))
            assertEquals(3, QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("Event")))
        }
    }

    @Test
    fun removingAChangePublishesItsRemovalToWhoMaySeeItsProcessors() {
        process()
        val change = tx { VcsMethods.getChanges(issue("PRJ-1")).first() }
        tx { EntityOperations.remove(change) }
        // The removal is read from the event producer's ring buffer, which must hold exactly one
        // entry.
        val removal = Host.getEventProducer().ringBuffer.single()
        // The removal records the issue, the change, the committer as entity author, the acting
        // user as change author and the change category.
        assertEquals(listOf(tx { issue("PRJ-1").id }, change.id, this["alice"].id, this["lead"].id, category),
            listOf(removal.issue, removal.target, removal.entityAuthor, removal.changeAuthor, removal.category))
        assertTrue(removal.created <= removal.timestamp)
        val outsider = tx { UserImpl.create("eve", "Eve", null) }
        tx {
            // Access to the removal is checked against the project, so the lead passes and the
            // outsider does not.
            assertTrue(removal.isAccessible(this["lead"].toXd(), this["project"].toXd()))
            assertFalse(removal.isAccessible(outsider.toXd(), this["project"].toXd()))
        }
    }

    @Test
    fun filterFieldMatchesNothing() {
        // The filter field answers under the alias VcsChange but, even with every argument null,
        // accepts no value, filters to nothing and matches no issue.
        val field = VcsChangeFilterField()
        assertEquals(listOf("VcsChange"), field.aliases.map { it.name })
        assertFalse(field.acceptsFieldValue(null, null, null) { "x" })
        assertEquals(emptyList<Entity>(), field.filter(null, null, null))
        assertFalse(field.matchesIssue(null, null, null, null))
    }
}
