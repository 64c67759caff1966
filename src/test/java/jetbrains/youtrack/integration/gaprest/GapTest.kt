/*
 * Tests the REST entities of the VCS integration on the example host: an issue's change
 * collection, processor and server updates with their permission checks, processor progress,
 * access rules and small wrapper entities. Failures are checked by the HTTP status of the
 * WebApplicationException thrown inside a transaction; states 0, 1 and 2 mean attached by
 * processing, attached manually and not relevant.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.security.UserGroupImpl
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.request
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.localgit.LocalGitChangesProcessor
import jetbrains.youtrack.integration.localgit.LocalGitChangesProcessorImpl
import jetbrains.youtrack.integration.localgit.LocalGitServer
import jetbrains.youtrack.integration.misc.ProgressStateHolder
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl
import jetbrains.youtrack.integration.vcs.VcsMethods
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.WebApplicationException

class GapTest : HostTest() {
    /**
     * Runs body in a transaction as the given user and returns the status of the web exception it
     * must throw; any other outcome fails the assertion.
     */
    private fun status(user: Entity? = this["lead"], body: () -> Any?) = assertThrows<WebApplicationException> { tx(user) { body() } }.response.status

    @Suppress("UNCHECKED_CAST")
    private fun changes(id: String) = IssueVcsChangesResource()(XodusDatabase.wrap(Issue::class.java, IssueImpl.fromId(id))) as RootEntitySequenceResource<VcsChange>

    /**
     * Builds a request VcsChange from property pairs, the way a client body would.
     */
    private fun change(vararg values: Pair<String, Any?>) = request(VcsChange::class.java, *values)

    /**
     * A reference request that carries only the entity's id string.
     */
    private fun <T : Entity> ref(cls: Class<out jetbrains.gap.resource.Entity>, entity: Entity) = request(cls, "id" to entity.toIdString())

    private fun user(login: String, vararg permissions: Permission) =
        tx { UserImpl.create(login, login, null).also { UserGroupImpl.addUser(UserGroupImpl.create(login, this["project"], *permissions), it) } }

    private fun cp() = XodusDatabase.wrap(LocalGitChangesProcessor::class.java, this["processor"])

    @Test
    fun issueChangesAreCreatedMarkedRestoredMovedAndDeleted() {
        process()
        val versions = tx { changes("PRJ-1").all.map { it.version!! }.toList() }
        // Creating a change on PRJ-2 from a version the server knows yields a manually attached
        // change (state 1).
        val created = tx { changes("PRJ-2").create(change("version" to versions[0])).also { assertEquals(1, it.state) } }
        // The same version twice on one issue is refused with 400, and a version no server knows
        // gives 404.
        assertEquals(400, status { changes("PRJ-2").create(change("version" to versions[0])) })
        assertEquals(404, status { changes("PRJ-2").create(change("version" to "0000000")) })
        val auto = tx { changes("PRJ-1").all.first() }
        // A processed change can be marked not relevant and then set back to 0; setting 0 again
        // while it is already 0 gives 400, as does the unknown state 5.
        assertEquals(2, tx { changes("PRJ-1").update(change("id" to auto.id, "state" to 2)).state })
        assertEquals(0, tx { changes("PRJ-1").update(change("id" to auto.id, "state" to 0)).state })
        assertEquals(400, status { changes("PRJ-1").update(change("id" to auto.id, "state" to 0)) })
        assertEquals(400, status { changes("PRJ-1").update(change("id" to auto.id, "state" to 5)) })
        val prj1 = ref<Entity>(Issue::class.java, tx { IssueImpl.fromId("PRJ-1") })
        // The update through PRJ-3 naming PRJ-1 returns state 1, and PRJ-1 must then hold a single
        // change of that version in state 2; repeating the same update gives 400.
        val moved = tx { changes("PRJ-3").update(change("state" to 1, "version" to versions[1], "issue" to prj1)) }
        assertEquals(listOf(1, 2), tx { listOf(moved.state, changes("PRJ-1").all.single { it.version == versions[1] }.state) })
        assertEquals(400, status { changes("PRJ-3").update(change("state" to 1, "version" to versions[1], "issue" to prj1)) })
        // An update on PRJ-2 with no id but with a version attaches that version manually.
        assertEquals(1, tx { changes("PRJ-2").update(change("state" to 1, "version" to versions[1])).state })
        // A change attached by processing can't be deleted (400), while the manually created one
        // can; PRJ-2 then lacks versions[0] but keeps versions[1].
        assertEquals(400, status { changes("PRJ-1").delete(auto) })
        tx { changes("PRJ-2").delete(created) }
        assertEquals(false to true, tx { changes("PRJ-2").all.map { it.version }.toList().let { (versions[0] in it) to (versions[1] in it) } })
        // A user who may only read issues gets 403 when creating a change.
        assertEquals(403, status(user("reader", Permission.READ_ISSUE)) { changes("PRJ-2").create(change("version" to versions[0])) })
    }

    @Test
    fun processorIsUpdatedWithinItsProjectsRights() {
        // Each update builds a fresh local Git processor and applies the request to it inside the
        // same transaction.
        fun update(user: Entity? = this["lead"], vararg values: Pair<String, Any?>) = tx(user) {
            LocalGitChangesProcessorImpl.constructor().also { XodusDatabase.wrap(LocalGitChangesProcessor::class.java, it).updateFrom(request(LocalGitChangesProcessor::class.java, *values)) }
        }
        val project = ref<Entity>(Project::class.java, this["project"])
        // A processor with no project is refused with 400, and a user who may only read the
        // project gets 403.
        assertEquals(400, assertThrows<WebApplicationException> { update(values = arrayOf("enabled" to true)) }.response.status)
        assertEquals(403, assertThrows<WebApplicationException> { update(user("viewer", Permission.READ_PROJECT), "project" to project) }.response.status)
        val group = tx { UserGroupImpl.create("Team", null) }
        // With full rights every given field is stored, and the server's changesProcessors then
        // lists the example processor followed by the new one.
        val fresh = update(values = arrayOf("project" to project, "enabled" to true, "branchSpec" to "+:refs/heads/(main)",
            "visibleForGroups" to listOf(ref<Entity>(UserGroup::class.java, group)), "server" to ref<Entity>(LocalGitServer::class.java, this["server"])))
        tx {
            assertEquals(listOf(this["project"], true, "+:refs/heads/(main)", this["server"]), listOf(fresh.getLink("project"), fresh.getProperty("enabled"), fresh.getProperty("branchSpec"), fresh.getLink("server")))
            assertEquals(listOf(group), fresh.getLinks("visibleForGroups").toList())
            assertEquals(listOf(this["processor"].toIdString(), fresh.toIdString()), XodusDatabase.wrap(LocalGitServer::class.java, this["server"]).changesProcessors.map { it.id })
        }
    }

    @Test
    fun runningProgressStartsProcessingUnlessItRuns() {
        val holder = Host.getBean<ProgressStateHolder>("progressStateHoder")
        // Setting running through the progress sub-entity is what starts processing; running false
        // attaches nothing.
        fun run(running: Boolean) = tx { cp().updateFrom(request(LocalGitChangesProcessor::class.java, "progress" to request(ChangesProcessorProgress::class.java, "running" to running))) }
        run(false)
        assertEquals(0, tx { VcsMethods.getChanges(IssueImpl.fromId("PRJ-1")).count() })
        // While the holder reports a run of this processor, asking to run again gives 405.
        holder.startRun(this["processor"])
        assertTrue(tx { cp().progress.running })
        assertEquals(405, assertThrows<WebApplicationException> { run(true) }.response.status)
        holder.endRun(this["processor"])
        // Once the run has ended, running true processes the repository: PRJ-1 gets two changes
        // and the progress reports four attached changes in all.
        run(true)
        assertEquals(2, tx { VcsMethods.getChanges(IssueImpl.fromId("PRJ-1")).count() })
        assertEquals("4 changes attached", tx { cp().progress.message })
    }

    @Test
    fun processorIsSeenByWhoMayReadItsProjectAndSeeItsChanges() {
        // The lead can access the processor while a user with no permissions cannot, and the
        // project's integration settings list exactly the example processor.
        assertTrue(tx { cp().canAccess() })
        assertFalse(tx(user("outsider")) { cp().canAccess() })
        assertEquals(listOf(this["processor"].toIdString()), tx { ProjectVcsIntegrationSettings(XodusDatabase.wrap(Project::class.java, this["project"])).processors.map { it.id } })
    }

    @Test
    fun serverIsUpdatedByAdminsAndGetsProcessorsFromProjectUpdaters() {
        fun server() = XodusDatabase.wrap(LocalGitServer::class.java, this["server"])
        // The lead may change the server's url and enabled flag.
        tx { server().updateFrom(request(LocalGitServer::class.java, "url" to "/moved", "enabled" to false)) }
        assertEquals(listOf("/moved", false), tx { listOf(server().url, server().enabled) })
        val projectAdmin = user("admin", Permission.UPDATE_PROJECT)
        // A user who may only update projects may change neither the url nor the SSL key of the
        // server.
        assertEquals(403, status(projectAdmin) { server().updateFrom(request(LocalGitServer::class.java, "url" to "/x")) })
        assertEquals(403, status(projectAdmin) { server().updateFrom(request(LocalGitServer::class.java, "sslKey" to ref<Entity>(StorageEntry::class.java, XdStorageEntry.new().entity))) })
        // The same user may still attach a processor of the project through changesProcessors,
        // which sets that processor's server link.
        val other = tx(projectAdmin) {
            LocalGitChangesProcessorImpl.constructor().also {
                it.setLink("project", this["project"])
                server().updateFrom(request(LocalGitServer::class.java, "changesProcessors" to listOf(ref<Entity>(LocalGitChangesProcessor::class.java, it))))
            }
        }
        assertEquals(this["server"], tx { other.getLink("server") })
        // Such a user can read the server, including lastFetchStart, but not update it; a user
        // with no permissions cannot access it and reads 0 instead.
        assertEquals(listOf(true, false), tx(projectAdmin) { listOf(server().canAccess(), server().canUpdate()) })
        tx { this["server"].setProperty("lastFetchStart", 5L) }
        assertEquals(5L, tx(projectAdmin) { server().lastFetchStart })
        val outsider = user("outsider")
        assertEquals(listOf(false, 0L), tx(outsider) { listOf(server().canAccess(), server().lastFetchStart) })
    }

    @Test
    fun smallEntitiesReadThroughWhatTheyWrap() {
        // A ParsedCommand wrapping the range 3 to 10 has id "3:10", no error and a null error
        // text, while one built without an info throws on reading its id.
        assertEquals(listOf("3:10", false, null), ParsedCommand(CommandExecutionInfo(3, 10)).let { listOf(it.id, it.hasError, it.errorText) })
        assertThrows<RuntimeException> { ParsedCommand().id }
        process()
        tx {
            val reason = NoUserReasonImpl.HUB_ERROR_FORCE_SYNC.get()
            // The same reason entity is exposed with code 102 as a no-user reason and with id
            // "102" as a binding reason.
            assertEquals(102.toByte(), XodusDatabase.wrap(NoUserReason::class.java, reason).code)
            assertEquals("102", XodusDatabase.wrap(VcsUserBindingReason::class.java, reason).id)
            val stranger = VcsMethods.getChanges(IssueImpl.fromId("PRJ-2")).single().toXd<XdVcsChange>()
            // An unresolved user wraps the undefined user entity together with the change, so its
            // id joins that entity's id string with the VCS user name.
            val unresolved = XodusDatabase.wrap(VcsUnresolvedUser::class, undefinedUserEntity, stranger)
            assertEquals(listOf("${undefinedUserEntity.toIdString()}.Stranger", "Stranger"), listOf(unresolved.id, unresolved.name))
        }
    }
}
