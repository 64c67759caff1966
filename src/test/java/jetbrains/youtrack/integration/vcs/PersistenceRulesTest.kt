/*
 * Checks rules of the persistent VCS model: defaults and normalisation applied at flush, which
 * processors of a server are eligible, fetch throttling, cleanup when a change loses processors,
 * uniqueness and required-link constraints, protection of users named as authors, the no-user
 * reason enumeration, committer resolution by email and through the user directory, cron
 * validation of trigger settings, and the build subtypes. Where a rule runs at flush, entities are
 * written in one transaction and inspected in the next; the other tests run wholly in one
 * transaction.
 */
package jetbrains.youtrack.integration.vcs

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.database.ConstraintsValidationException
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.build.BuildServerImpl
import jetbrains.youtrack.integration.build.BuildsProcessorImpl
import jetbrains.youtrack.integration.localgit.LocalGitChangesProcessorImpl
import jetbrains.youtrack.integration.localgit.LocalGitServerImpl
import jetbrains.youtrack.integration.localgit.XdLocalGitTriggerSettings
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.rest.ChangesProcessor
import jetbrains.youtrack.integration.rest.CurrentIntegrationsProcessorsResource
import jetbrains.youtrack.integration.rest.CurrentIntegrationsServersResource
import jetbrains.youtrack.integration.rest.Server
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PersistenceRulesTest : HostTest() {
    private val server get() = this["server"]
    /**
     * The VcsServer persistent class instance; its methods take the server entity as an explicit
     * argument.
     */
    private val serverImpl get() = DnqUtils.getPersistentClassInstance<VcsServerImpl>(server, "VcsServer")

    /**
     * Creates a LocalGit processor on server and project with the given enabled flag.
     */
    private fun processor(server: Entity, project: Entity, enabled: Boolean) = LocalGitChangesProcessorImpl.constructor().apply {
        setLink("server", server)
        setLink("project", project)
        setProperty("enabled", enabled)
    }

    @Test
    fun newServerIsEnabledAndItsUrlTrimmedAtFlush() {
        // The url has surrounding spaces and a newline; the check runs in the next transaction
        // because the trimming and the enabled default happen at flush.
        val created = tx { VcsServerImpl.constructor().apply { setProperty("url", "  /repo \n") } }
        tx {
            assertEquals("/repo", created.getProperty("url"))
            assertEquals(true, created.getProperty("enabled"))
        }
    }

    @Test
    fun legibleProcessorsAreTheEnabledOnesOfActiveProjectsOfTheServer() = tx {
        // A disabled processor and one in an archived project are both excluded, so with null the
        // result is the fixture processor alone.
        processor(server, this["project"], false)
        processor(server, ProjectImpl.create("OLD", "Old", null).apply { setProperty("archived", true) }, true)
        assertEquals(listOf(this["processor"]), serverImpl.getLegibleProcessors(null, server).toList())
        val alien = processor(LocalGitServerImpl.constructor().apply { setProperty("url", "/alien") }, this["project"], true)
        // Passing a processor that belongs to another server is refused, and the message ends with
        // its type, id and project shortName.
        val e = assertThrows<IllegalArgumentException> { serverImpl.getLegibleProcessors(listOf(this["processor"], alien), server) }
        assertTrue(e.message!!.endsWith("LocalGitChangesProcessor[${alien.toIdString()}] of PRJ"), e.message)
    }

    @Test
    fun nextFetchIsAllowedOnceTheIntervalHasPassed() = tx {
        assertTrue(server.toXd<XdVcsServer>().nextFetchAllowed)
        // A fetch started just now blocks the next one, while one started 61 seconds ago allows it
        // again.
        server.setProperty("lastFetchStart", System.currentTimeMillis())
        assertFalse(server.toXd<XdVcsServer>().nextFetchAllowed)
        server.setProperty("lastFetchStart", System.currentTimeMillis() - 61000)
        assertTrue(server.toXd<XdVcsServer>().nextFetchAllowed)
    }

    @Test
    fun changeWithoutProcessorsIsRemovedAndALostPrimaryProcessorReplacedAtFlush() {
        process()
        val changes = tx { VcsMethods.getChanges(IssueImpl.fromId("PRJ-1")).toList() }
        val second = tx {
            // Change 0 moves to a new processor and loses its primary link, while change 1 loses
            // its only processor.
            processor(server, this["project"], true).also {
                changes[0].addLink("processors", it)
                changes[0].deleteLink("processors", this["processor"])
                changes[0].setLink("processor", null)
                changes[1].deleteLink("processors", this["processor"])
            }
        }
        tx {
            // At flush, the primary is replaced by the remaining processor and the processor-less
            // change is deleted.
            assertEquals(second, changes[0].getLink("processor"))
            assertTrue((changes[1] as TransientEntity).isRemoved)
        }
    }

    @Test
    fun duplicateUrlOrMissingRequiredLinkIsRefusedAtFlushWithNothingStored() {
        // The padded url equals the fixture's once trimmed, so the unique-url constraint fails at
        // flush.
        val e = assertThrows<ConstraintsValidationException> { tx { CurrentIntegrationsServersResource().post(Host.body("""{"${'$'}type":"LocalGitServer","url":" ${repo.path} ","sslKey":{}}""", Server::class.java)) } }
        assertTrue(e.message!!.startsWith("Unique url of LocalGitServer["), e.message)
        // No project has shortName NONE, so the required project link is left empty.
        val m = assertThrows<ConstraintsValidationException> { tx { CurrentIntegrationsProcessorsResource().post(Host.body("""{"${'$'}type":"LocalGitChangesProcessor","project":{"shortName":"NONE"},"params":[{"key":"serverUrl","value":"${repo.path}"}]}""", ChangesProcessor::class.java)) } }.message!!
        assertTrue(m.startsWith("Required project of LocalGitChangesProcessor["), m)
        // Both refused transactions stored nothing, so the fixture's one server and one processor
        // remain.
        tx { assertEquals(listOf(1, 1), listOf("VcsServer", "ChangesProcessor").map { QueryOperations.getSize(QueryOperations.queryGetAll<Entity>(it)) }) }
    }

    @Test
    fun userNamedByChangesCannotBeDeleted() {
        process()
        // Removing alice after her commits were attached fails, and the message lists each issue
        // id in parentheses.
        val e = assertThrows<ConstraintsValidationException> { tx { EntityOperations.remove(this["alice"]) } }
        assertTrue(e.message!!.startsWith("User is the author of VCS changes "), e.message)
        assertTrue(e.message!!.contains(" (PRJ-1), "), e.message)
        // alice is still the assignee, so the removal was rolled back.
        tx { assertEquals(this["alice"], IssueImpl.fromId("PRJ-1").getLink("assignee")) }
    }

    @Test
    fun noUserReasonsExistOnceWithCodeKeyAndProcessorType() = tx {
        // There is one stored reason per enum constant, and running the refactorings again adds
        // none.
        val count = QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("NoUserReason"))
        assertEquals(NoUserReasonImpl.__CONTAINER__.all.size, count)
        Host.runRefactorings()
        assertEquals(count, QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("NoUserReason")))
        val hub = XdNoUserReason.HUB_ERROR_FORCE_SYNC
        // Each reason carries a byte code, the processor type it belongs to, and a description
        // key; its display name is the constant name.
        assertEquals(102.toByte(), hub.code)
        assertEquals("UpsourceChangesProcessor", hub.processorType)
        assertEquals("nouser.hub", hub.getDescription(server.toXd()))
        assertEquals("HUB_ERROR_FORCE_SYNC", DnqUtils.getPersistentClassInstance<NoUserReasonImpl>(hub.entity, "NoUserReason").getDisplayName(hub.entity))
        // The Impl accessor and the Xd constant resolve to the same entity.
        assertEquals(XdNoUserReason.LEGACY_CHANGE, NoUserReasonImpl.LEGACY_CHANGE.get().toXd())
    }

    @Test
    fun committerIsResolvedByEmailNarrowedToTheAssigneeBundle() = tx {
        val none = NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.get()
        val many = NoUserReasonImpl.GITHUB_USER_NOT_UNIQUE.get()
        // resolveUser returns a pair of user and reason, choosing between the none and many
        // reasons passed in.
        fun resolve(email: String) = serverImpl.resolveUser(email, this["processor"], none, many, server).let { it._0() to it._1() }
        assertEquals(null to none, resolve("nobody@example.com"))
        assertEquals(this["alice"] to null, resolve("alice@example.com"))
        // A second user with the same email is ignored until made an assignee; after that the
        // email is ambiguous and the result is the many reason.
        val twin = UserImpl.create("alice2", "Alice Two", "alice@example.com")
        assertEquals(this["alice"] to null, resolve("alice@example.com"))
        ProjectImpl.addAssignee(this["project"], twin)
        assertEquals(null to many, resolve("alice@example.com"))
        assertEquals("nouser.user not unique", many.toXd<XdNoUserReason>().getDescription(server.toXd()))
    }

    @Test
    fun committerIsResolvedInTheUserDirectory() = tx {
        val directory = Host.getBean<HubUuidResolver>("hubUuidResolver")
        // Maps the VCS name ali to alice; an unknown name gives HUB_NULL_USER, and an unreachable
        // directory gives HUB_ERROR_FORCE_SYNC.
        directory.addVcsUserName("ali", "alice")
        assertEquals(this["alice"], serverImpl.resolveInHub(this["processor"], "ali", server)._0())
        assertEquals(NoUserReasonImpl.HUB_NULL_USER.get(), serverImpl.resolveInHub(this["processor"], "bob", server)._1())
        directory.setReachable(false)
        assertEquals(NoUserReasonImpl.HUB_ERROR_FORCE_SYNC.get(), serverImpl.resolveInHub(this["processor"], "ali", server)._1())
    }

    @Test
    fun triggerSettingsDefaultToEveryTenMinutesAndRejectABadCronAtFlush() {
        // The default expression has a leading seconds field and fires every ten minutes.
        tx { assertEquals("0 0/10 * * * ?", XdLocalGitTriggerSettings.get().cronExpression) }
        // An unparsable expression fails when the transaction flushes, while a valid one is stored
        // and read back.
        assertThrows<IllegalArgumentException> { tx { XdLocalGitTriggerSettings.get().cronExpression = "every minute" } }
        tx { XdLocalGitTriggerSettings.get().cronExpression = "0 0 * * * ?" }
        tx { assertEquals("0 0 * * * ?", XdLocalGitTriggerSettings.get().cronExpression) }
    }

    @Test
    fun buildServersAndProcessorsAreServersAndProcessors() {
        tx {
        val buildServer = BuildServerImpl.constructor().apply { setProperty("url", "/build") }
        val buildsProcessor = BuildsProcessorImpl.constructor().apply { setLink("server", buildServer); setLink("project", this@PersistenceRulesTest["project"]) }
        // Here the enabled default is visible in the same transaction the build server was created
        // in.
        assertEquals(true, buildServer.getProperty("enabled"))
        assertTrue(DnqUtils._instanceOf(buildServer, "VcsServer"))
        assertTrue(DnqUtils._instanceOf(buildsProcessor, "ChangesProcessor"))
        // The build server, seen as a VcsServer, does not support getBuilds.
        assertThrows<UnsupportedOperationException> {
            DnqUtils.getPersistentClassInstance<BuildServerImpl>(buildServer, "VcsServer").getBuilds(buildsProcessor, buildServer)
        }
        }
    }
}
