/*
 * Drives the REST resources for one issue's VCS changes and for the current integration servers
 * and processors by calling resource methods directly inside transactions run as a given user.
 * Refusals surface as WebApplicationException, and the status helper turns them into the HTTP
 * status, so tests mix successful calls with expected 400, 403 and 404 results. Tests that need
 * attached changes first call process() so that the fixture commits are linked to issues. Created
 * users hold a single group grant, which lets each test show which permission a call requires.
 */
package jetbrains.youtrack.integration.rest

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.charisma.persistent.security.UserGroupImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.build.BuildServerImpl
import jetbrains.youtrack.integration.localgit.LocalGitChangesProcessorImpl
import jetbrains.youtrack.integration.vcs.VcsMethods
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.WebApplicationException

class RestTest : HostTest() {
    private val changes = IssueIssueIdVcschangesResource()
    private val servers = CurrentIntegrationsServersResource()
    private val processors = CurrentIntegrationsProcessorsResource()

    /**
     * Runs body in a transaction as user (the lead by default) and returns the HTTP status of the
     * WebApplicationException it must throw; the test fails if nothing is thrown.
     */
    private fun status(user: Entity? = this["lead"], body: () -> Any?) = assertThrows<WebApplicationException> { tx(user) { body() } }.response.status

    /**
     * Parses JSON into a Change the same way a request body would arrive.
     */
    private fun change(json: String) = Host.body(json, Change::class.java)

    /**
     * Reads the stored changes in their own transaction; tests index into this list, so they rely
     * on its order.
     */
    private fun stored(id: String) = tx { VcsMethods.getChanges(IssueImpl.fromId(id)).toList() }

    /**
     * Bob's only group grants READ_ISSUE on the project, so he can read issues but is refused
     * writes and admin calls.
     */
    private fun reader() = tx { UserImpl.create("bob", "Bob", null).also { UserGroupImpl.addUser(UserGroupImpl.create("Readers", this["project"], Permission.READ_ISSUE), it) } }

    @Test
    fun issueChangesAreListedWithTheProcessorsTheUserMaySee() {
        process()
        // Passing processors as the second argument fills each change's processor fields; with
        // null the processor stays null.
        val listed = tx { changes.get("PRJ-1", "processors", null) }
        // Two changes: the first reports its processor type and the second its author, alice.
        assertEquals(listOf(2, "LocalGitChangesProcessor", "alice"), listOf(listed.size, listed[0].processor.get_type(), listed[1].user.login))
        assertEquals(listOf(this["processor"].toIdString()), listed[0].processors.map { it.id })
        assertNull(tx { changes.get("PRJ-1", null, null) }[0].processor)
        val one = stored("PRJ-1")[1]
        // get_Change returns one execution info per command of the change, and here neither
        // command failed.
        assertEquals(listOf(false, false), tx { changes.get_Change("PRJ-1", one, null) }.executionInfos.map { it.isError })
        // Restricting the processor to a Leads group hides it from alice: her list comes back
        // empty and a single-change read gives 403.
        tx { this["processor"].addLink("visibleForGroups", UserGroupImpl.create("Leads", null)) }
        assertEquals(emptyList<Any>(), tx(this["alice"]) { changes.get("PRJ-1", "processors", null)[0].processors })
        assertEquals(403, status(this["alice"]) { changes.get_Change("PRJ-1", one, null) })
        assertEquals(404, status { changes.get("PRJ-9", null, null) })
        // A user with no groups cannot even list changes.
        assertEquals(403, status(tx { UserImpl.create("eve", "Eve", null) }) { changes.get("PRJ-1", null, null) })
    }

    @Test
    fun changesAreAttachedByVersionOrFromAnotherIssue() {
        process()
        val version = tx { stored("PRJ-1")[0].getProperty("version") }
        // Attaching by version copies the change to PRJ-2 with state 1, the state that marks a
        // manually attached change.
        val attached = tx { changes.post("PRJ-2", null, change("""{"version":"$version"}""")) }
        assertEquals(1.toByte(), attached.state)
        // Attaching the same version again is refused with 400, while an unknown version or a body
        // with neither version nor id gives 404.
        assertEquals(400, status { changes.post("PRJ-2", null, change("""{"version":"$version"}""")) })
        assertEquals(404, status { changes.post("PRJ-2", null, change("""{"version":"0000000"}""")) })
        assertEquals(404, status { changes.post("PRJ-2", null, change("{}")) })
        assertEquals(403, status(reader()) { changes.post("PRJ-2", null, change("""{"version":"$version"}""")) })
        val source = stored("PRJ-1")[1]
        // Giving the source a second processor lets the copy show that all processors are carried
        // over.
        tx { source.addLink("processors", LocalGitChangesProcessorImpl.constructor().apply { setLink("server", this@RestTest["server"]); setLink("project", this@RestTest["project"]) }) }
        // An id instead of a version copies that change to PRJ-3 along with both of its
        // processors.
        val copy = tx { changes.post("PRJ-3", null, change("""{"id":"${source.toIdString()}"}""")) }
        assertEquals(source.getProperty("version"), copy.version)
        assertEquals(2, tx { stored("PRJ-3").single { it.getProperty("version") == copy.version }.getLinks("processors").count() })
    }

    @Test
    fun changesAreMarkedNotRelevantRestoredOrRemoved() {
        process()
        val auto = stored("PRJ-1")[0]
        // A body with an id and a state updates that existing change on PRJ-1.
        fun post(c: Entity, state: Int) = changes.post("PRJ-1", null, change("""{"id":"${c.toIdString()}","state":$state}"""))
        // The auto-attached change already has state 0, so asking for 0 is refused; 2 marks it not
        // relevant and 0 then restores it.
        assertEquals(400, status { post(auto, 0) })
        assertEquals(2.toByte(), tx { post(auto, 2) }.state)
        assertEquals(0.toByte(), tx { post(auto, 0) }.state)
        val version = tx { stored("PRJ-2")[0].getProperty("version") }
        tx { changes.post("PRJ-1", null, change("""{"version":"$version"}""")) }
        val manual = stored("PRJ-1").single { it.getProperty("state") == 1.toByte() }
        // For a manually attached change (state 1), state 2 deletes the change, so post returns
        // null and PRJ-1 is back to two changes.
        assertNull(tx { post(manual, 2) })
        assertEquals(2, stored("PRJ-1").size)
        // A change in state 3 cannot be marked not relevant.
        tx { auto.setProperty("state", 3.toByte()) }
        assertEquals(400, status { post(auto, 2) })
    }

    @Test
    fun serversAreListedCreatedChangedSwitchedAndDeletedByAdmins() {
        val listed = tx { servers.get().toList() }
        // The fixture has one server, at the repository path, with one processor.
        assertEquals(listOf(repo.path to 1), listed.map { it.url to it.processor.size })
        // ${'$'} puts a literal $type discriminator in the raw string; the padded url is trimmed
        // and the name parameter is kept.
        val created = tx { servers.post(Host.body("""{"${'$'}type":"LocalGitServer","enabled":true,"url":" /other ","sslKey":{},"params":[{"key":"name","value":"Other"}]}""", Server::class.java)) }
        assertEquals(listOf("/other", "Other"), listOf(created.url, created.params.single().value))
        // Skipping the first LocalGitServer reaches the one just created rather than the fixture
        // server.
        val entity = tx { QueryOperations.getFirst(QueryOperations.queryGetAll<Entity>("LocalGitServer").drop(1)) }
        val renamed = tx { servers.post_E(entity, Host.body("""{"params":[{"key":"name","value":"Renamed"}]}""", Server::class.java)) }
        assertEquals("Renamed", renamed.params.single().value)
        assertFalse(tx { servers.post_ServerDisable(entity) }.enabled)
        assertTrue(tx { servers.post_ServerEnable(entity) }.enabled)
        // Deleting the fixture server returns 204 and also removes its processors, so no
        // ChangesProcessor is left.
        assertEquals(204, tx { servers.delete_Server(this["server"]) }.status)
        assertEquals(listOf("/other"), tx { servers.get().map { it.url } })
        assertEquals(0, tx { QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("ChangesProcessor")) })
        assertEquals(403, status(reader()) { servers.get() })
        // ADMIN_READ_APP is not enough to disable a server.
        assertEquals(403, status(reader2()) { servers.post_ServerDisable(entity) })
    }

    /**
     * Carol's only group grants ADMIN_READ_APP with no project.
     */
    private fun reader2() = tx { UserImpl.create("carol", "Carol", null).also { UserGroupImpl.addUser(UserGroupImpl.create("Auditors", null, Permission.ADMIN_READ_APP), it) } }

    @Test
    fun typesWhoseMarshallerForbidsItAreNotCreatedOrDeleted() {
        // Registering a marshaller for BuildServer with this bean makes both creating and deleting
        // a build server through the resource answer 400.
        Host.getBean<IntegrationMarshallers>("marshallers").serverMarshallers.add(object : IntegrationMarshaller<Entity>() {
            init { typeName = "BuildServer" }
            override fun getAdditionalParams(server: Entity) = emptyMap<String, String>()
            override fun setAdditionalParams(server: Entity, p: Map<String, String>) {}
        })
        assertEquals(400, status { servers.post(Host.body("""{"${'$'}type":"BuildServer","url":"x","sslKey":{}}""", Server::class.java)) })
        val build = tx { BuildServerImpl.constructor().apply { setProperty("url", "/build") } }
        // Unlike the other refusals, deletion returns a 400 response instead of throwing.
        assertEquals(400, tx { servers.delete_Server(build) }.status)
    }

    @Test
    fun processorsAreListedCreatedChangedRunSwitchedAndDeletedByAdmins() {
        assertEquals(listOf(1), tx { processors.get().map { it.processor.size } })
        // The project is looked up by shortName, and the params carry the server url and the
        // branch spec.
        val created = tx { processors.post(Host.body("""{"${'$'}type":"LocalGitChangesProcessor","enabled":true,"project":{"shortName":"PRJ"},"params":[{"key":"serverUrl","value":"${repo.path}"},{"key":"branchSpec","value":"+:refs/heads/(main)"}]}""", ChangesProcessor::class.java)) }
        assertEquals(listOf("PRJ", mapOf("serverUrl" to repo.path, "branchSpec" to "+:refs/heads/(main)"), true), listOf(created.project.shortName, created.params.associate { it.key to it.value }, created.enabled))
        assertEquals(listOf(2), tx { processors.get().map { it.processor.size } })
        val cp = this["processor"]
        // params[1] is the branch spec, now excluding every branch.
        assertEquals("-:refs/heads/(*)", tx { processors.post_E(cp, Host.body("""{"params":[{"key":"branchSpec","value":"-:refs/heads/(*)"}]}""", ChangesProcessor::class.java)) }.params[1].value)
        // With every branch excluded, the run attaches nothing.
        tx { processors.post_ProcessorRun(cp) }
        assertEquals(0, stored("PRJ-1").size)
        tx { processors.post_E(cp, Host.body("""{"params":[{"key":"branchSpec","value":"+:refs/heads/(*)"}]}""", ChangesProcessor::class.java)) }
        val ran = tx { processors.post_ProcessorRun(cp) }
        // The run has finished when the call returns: it is no longer running, its message counts
        // four changes, and PRJ-1 again has two.
        assertEquals(listOf(false, "4 changes attached"), listOf(ran.isRunning, ran.stateMessage))
        assertEquals(2, stored("PRJ-1").size)
        assertFalse(tx { processors.post_ProcessorDisable(cp) }.enabled)
        assertTrue(tx { processors.post_ProcessorEnable(cp) }.enabled)
        // Deleting the processor removes the changes it attached, but the server and project
        // remain, one of each.
        assertEquals(204, tx { processors.delete_Processor(cp) }.status)
        assertEquals(0, stored("PRJ-1").size)
        assertEquals(listOf(1, 1), tx { listOf("VcsServer", "Project").map { QueryOperations.getSize(QueryOperations.queryGetAll<Entity>(it)) } })
        // The processor created earlier in this test (main only) is the one left, and running it
        // attaches the same four changes.
        val fresh = tx { QueryOperations.getFirst(QueryOperations.queryGetAll<Entity>("ChangesProcessor")) }
        assertEquals("4 changes attached", tx { processors.post_ProcessorRun(fresh) }.stateMessage)
        assertEquals(2, stored("PRJ-1").size)
        assertEquals(403, status(reader2()) { processors.post_ProcessorRun(cp) })
    }
}
