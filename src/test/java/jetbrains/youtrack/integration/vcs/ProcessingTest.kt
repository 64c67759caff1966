/*
 * Runs change processing end to end against the fixture repository and checks what it leaves on
 * issues: attached changes, resolved committers, command results, issue states and comments. Each
 * helper reads in its own transaction so it sees what processing committed. Tests add commits with
 * commit() before calling process(). The last test checks that the REST client cache keeps one
 * client per server and drops it when the server's url, its key or the trust storage changes.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.misc.RestClientCache
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ProcessingTest : HostTest() {
    private fun changes(id: String) = tx {
        // Converts each stored change to its DTO through the VcsChange persistent class.
        VcsMethods.getChanges(IssueImpl.fromId(id)).map { DnqUtils.getPersistentClassInstance<VcsChangeImpl>(it, "VcsChange").toDto(it) }
    }

    private fun issue(id: String, property: String) = tx { IssueImpl.fromId(id).getProperty(property) }

    private fun comments(id: String) = tx { IssueImpl.fromId(id).getLinks("comments").map { it.getBlobString("text") } }

    private fun changeCount() = tx { QueryOperations.getSize(QueryOperations.queryGetAll<Entity>("VcsChange")) }

    @Test
    fun processingAttachesCommitsToTheIssuesTheyNameAndRunsTheirCommands() {
        process()
        val fixed = changes("PRJ-1")
        assertEquals(listOf("PRJ-1 Add the parser", "#PRJ-1 state Fixed\nThe parser reads every format now."), fixed.map { it.comment })
        assertEquals(this["alice"], fixed[1].user)
        // Offsets index the commit message: in #PRJ-1 state Fixed, state spans 7 to 12 and Fixed
        // 13 to 18, with the end exclusive.
        assertEquals(listOf(7 to 12, 13 to 18), fixed[1].commandExecutionInfos.map { it.start to it.end })
        assertFalse(fixed[1].commandExecutionInfos.any { it.isError })
        assertEquals("Fixed", issue("PRJ-1", "state"))
        // The message body after the command line becomes an issue comment.
        assertEquals(listOf("The parser reads every format now."), comments("PRJ-1"))

        // The PRJ-2 commit's author matches no user, so the change has no user, records the reason
        // and an error, and its command does not run.
        val unresolved = changes("PRJ-2").single()
        assertNull(unresolved.user)
        assertEquals(tx { NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.get() }, unresolved.noUserReason)
        assertEquals("Could not resolve Youtrack user", unresolved.commandExecutionInfos.single().errorText)
        assertEquals("Open", issue("PRJ-2", "state"))
        // A misspelled state value is reported in the last execution info.
        assertEquals("Unknown state: Fixd", changes("PRJ-3").single().commandExecutionInfos.last().errorText)
        assertEquals(4, changeCount())

        // Processing the same commits again adds no duplicates.
        process()
        assertEquals(4, changeCount())
    }

    @Test
    fun eachIssueRunsOnlyTheCommandsAddressedToIt() {
        // Each command line applies only to the issue it names, and the plain line after the PRJ-1
        // command becomes a PRJ-1 comment, not a PRJ-2 one.
        commit("#PRJ-2 state Verified\n#PRJ-1 state Duplicate\nA note for PRJ-1\n#PRJ-3 frobnicate")
        process()
        assertEquals("Duplicate", issue("PRJ-1", "state"))
        assertEquals("Verified", issue("PRJ-2", "state"))
        assertTrue(comments("PRJ-1").contains("A note for PRJ-1"))
        assertEquals(emptyList<String>(), comments("PRJ-2"))
        assertEquals("Unknown command: frobnicate", changes("PRJ-3").last().commandExecutionInfos.single().errorText)
    }

    @Test
    fun commandTheCommitterMayNotRunFailsWhole() {
        tx { UserImpl.create("bob", "Bob", "bob@example.com") }
        commit("#PRJ-2 state Fixed", "bob@example.com")
        process()
        val info = changes("PRJ-2").last().commandExecutionInfos.single()
        // bob exists but may not update PRJ-2, so the whole command from 7 to 18 is recorded as
        // one failure and the state stays Open.
        assertEquals(7 to 18, info.start to info.end)
        assertEquals("Command execution failed bob is not allowed to update PRJ-2", info.errorText)
        assertEquals("Open", issue("PRJ-2", "state"))
    }

    @Test
    fun disabledServerIsNotProcessedAsynchronously() {
        // processAsync on a disabled server attaches nothing; once the server is enabled, the call
        // with an explicit processor list attaches all four changes.
        tx { this["server"].setProperty("enabled", false) }
        tx { this["server"].toXd<XdVcsServer>().processAsync() }
        assertEquals(0, changeCount())
        tx { this["server"].setProperty("enabled", true) }
        tx { this["server"].toXd<XdVcsServer>().processAsync(listOf(this["processor"].toXd())) }
        assertEquals(4, changeCount())
    }

    @Test
    fun clientIsBuiltOncePerServerAndDroppedWhenItsServerOrTheTrustStorageChanges() {
        val cache = Host.getBean<RestClientCache>("restClientCache")
        // get builds a client with the lambda on a miss and returns the cached instance on a hit.
        fun client() = tx { cache.get(this["server"]) { Any() } }
        val first = client()
        assertSame(first, client())
        // A rename keeps the cached client, but a new sslKey, a new url or a new trust storage
        // entry each force a new client.
        tx { this["server"].setProperty("name", "renamed") }
        assertSame(first, client())
        tx { this["server"].setLink("sslKey", DnqUtils.getCurrentTransientSession().newEntity("StorageEntry")) }
        val second = client()
        assertNotSame(first, second)
        tx { this["server"].setProperty("url", "/elsewhere") }
        val third = client()
        assertNotSame(second, third)
        tx { QueryOperations.getFirst(QueryOperations.queryGetAll<Entity>("TrustStorage")).addLink("entries", DnqUtils.getCurrentTransientSession().newEntity("StorageEntry")) }
        assertNotSame(third, client())
    }
}
