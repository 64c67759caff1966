/*
 * Exercises the VCS issue tab, the change list and hint templates, and the mails sent when a VCS
 * command fails. Each check runs inside tx, as the default user or as a given user such as bob or
 * alice, and most tests call process() first so that the issues have changes. dtos turns an
 * issue's stored changes into the DTOs the templates take. Each template is rendered to a string
 * and checked by substring, so a change in the markup breaks these tests even when the behaviour
 * is unchanged.
 */
package jetbrains.youtrack.integration.vcs.ui

import jetbrains.charisma.persistence.user.UserImpl
import jetbrains.charisma.persistent.IssueImpl
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.notifications.NotificationProvider
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.VcsChangeImpl
import jetbrains.youtrack.integration.vcs.VcsMethods
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class UiTest : HostTest() {
    /**
     * A getter rather than a stored value, so the bean is looked up again in the host on each use,
     * inside whichever transaction is running.
     */
    private val tab get() = Host.getBean<VcsIssueTab>("vcsIssueTab")

    /**
     * Finds the issue by its readable id and converts each change through the behaviour class
     * registered under "VcsChange". The changes keep the order VcsMethods gives them, and later
     * tests index into that order.
     */
    private fun dtos(id: String): List<CommonChangeDTO> =
        VcsMethods.getChanges(IssueImpl.fromId(id)).map { DnqUtils.getPersistentClassInstance<VcsChangeImpl>(it, "VcsChange").toDto(it) }

    /**
     * The notification provider's outbox of queued messages; the mail tests read each message's
     * recipient and its e-mail and jabber bodies.
     */
    private fun outbox() = Host.getBean<NotificationProvider>("notificationProvider").outbox

    @Test
    fun issueTabShowsWithProcessorsOrAsPromoToTheLeaderAndAssignees() {
        process()
        tx {
            assertTrue(tab.showTab(IssueImpl.fromId("PRJ-1")))
            // The counter of 2 matches PRJ-1 having two changes, the same two that dtos("PRJ-1")
            // returns in the other tests.
            assertTrue(tab.getName(IssueImpl.fromId("PRJ-1")).contains("<span class=\"ring-tabs__btn__counter\">2</span>"))
        }
        val bob = tx { UserImpl.create("bob", "Bob", null) }
        // The new project OTH has no changes, so its tab is shown only as a promotion: to the
        // default user, but not to bob until bob is made an assignee of the project.
        val other = tx { IssueImpl.create(ProjectImpl.create("OTH", "Other", this["lead"]), "Other") }
        tx { assertTrue(tab.showTab(other)) }
        tx(bob) { assertFalse(tab.showTab(other)) }
        tx { ProjectImpl.addAssignee(other.getLink("project"), bob) }
        tx(bob) { assertTrue(tab.showTab(other)) }
    }

    @Test
    fun changesTabTellsEachKindsIntegrationStatus() {
        fun render(id: String) = VcsChangesWithReviews_HtmlTemplateComponent(mutableMapOf<String, Any>("issue" to IssueImpl.fromId(id))).asString()
        val page = tx { render("PRJ-1") }
        // PRJ-1's project has hosted VCS enabled and visible processors; TeamCity and Upsource
        // stay UNKNOWN.
        assertTrue(page.contains("teamCityIStatus=\"UNKNOWN\" upsourceIStatus=\"UNKNOWN\" hostedVcsIStatus=\"ENABLED_FOR_PROJECT\" hasVisibleProcessors=\"true\""), page)
        tx { IssueImpl.create(ProjectImpl.create("OTH", "Other", this["lead"]), "Other") }
        assertTrue(tx { render("OTH-1") }.contains("hostedVcsIStatus=\"KNOWN\" hasVisibleProcessors=\"false\""))
        // Rendered as alice, the hosted VCS status on OTH-1 comes out empty instead of KNOWN.
        assertTrue(tx(this["alice"]) { render("OTH-1") }.contains("hostedVcsIStatus=\"\""))
    }

    @Test
    fun changesListNewestFirstWithUserDateCommentAndVersion() {
        process()
        tx { this["lead"].getLink("profile").setProperty("timeZone", "Europe/Berlin") }
        val html = tx {
            val changes = dtos("PRJ-1") + dtos("PRJ-2")
            // Dates go 0 h, 1 h and 2 h for PRJ-1's first change, PRJ-1's second change and
            // PRJ-2's change. Newest first, the rows are PRJ-2 (Stranger), then PRJ-1's second,
            // then PRJ-1's first.
            changes.forEachIndexed { i, c -> c.date = 1000L * 3600 * i }
            // PRJ-1's first change lands in the last row; marking it detached is why only rows[2]
            // gets the tc-attachable cell.
            changes[0].state = VcsChangeImpl.DETACHED
            VcsChanges_HtmlTemplateComponent(mutableMapOf<String, Any>("changes" to changes)).asString()
        }
        // Splitting on "<tr " leaves the markup before the first row in the first piece, which
        // drop(1) removes.
        val rows = html.split("<tr ").drop(1)
        assertEquals(listOf("Stranger", "Alice", "Alice"), rows.map { Regex("title=\"[^\"]*\">(\\w+)</span>").find(it)!!.groupValues[1] })
        assertTrue(rows[1].contains("<img class=\"avatar\" src=\"/avatar/alice.png\""))
        // Row 1 is dated 1 h after the epoch, that is 01:00 UTC; at Berlin's winter offset of +1 h
        // the expected text is 02:00.
        assertTrue(rows[1].contains("1 Jan 1970 02:00"), rows[1])
        assertTrue(rows[1].contains("#<a href=\"/issue/PRJ-1\">PRJ-1</a> <span class=\"vcs-command\">state</span> <span class=\"vcs-command\">Fixed</span><br/>The parser"), rows[1])
        assertTrue(rows[0].contains("<span class=\"vcs-hint vcs-warning\" title=\"YouTrack user could not be found Reason nouser.no user in youtrack\">Stranger</span>"), rows[0])
        assertTrue(rows[0].contains("<span class=\"vcs-command vcs-command-error\" title=\"Could not resolve Youtrack user\">state Fixed</span>"))
        assertFalse(rows[1].contains("tc-attachable"))
        assertTrue(rows[2].contains("<td class=\"tc-change-avatar tc-attachable\">"))
        val version = tx { dtos("PRJ-1")[1].version }
        // The version comes from the same change that row 1 shows; the link text keeps only its
        // first 8 characters.
        assertTrue(rows[1].contains("href=\"file://${repo.path}#$version\" target=\"_blank\">${version.take(8)}&nbsp; 1 files</a>"), rows[1])
        assertTrue(tx { VcsChanges_HtmlTemplateComponent(mutableMapOf<String, Any>("changes" to emptyList<CommonChangeDTO>())).asString() }
            .contains("There re no related changes reported by TeamCity"))
    }

    @Test
    fun hintsTellWhyAChangeIsHereAndHowItsCommandWent() {
        process()
        // Overwrites the state of PRJ-1's first DTO before rendering: 0 gives an empty hint, 1 the
        // attached text and 2 the detached text.
        fun common(state: Byte) = tx { VcsHintCommon_HtmlTemplateComponent(mutableMapOf<String, Any>("change" to dtos("PRJ-1")[0].also { it.state = state })).asString() }
        assertEquals("", common(0))
        assertTrue(common(1).contains("The change has been manually attached to this issue"))
        assertTrue(common(2).contains("The change has been detached from this issue"))
        fun command(id: String, index: Int) = tx { VcsHintCommandNoUser_HtmlTemplateComponent(mutableMapOf<String, Any>("change" to dtos(id)[index])).asString() }
        assertTrue(command("PRJ-1", 0).contains("This change s comment does not contain any command"))
        assertTrue(command("PRJ-1", 1).contains("The command you specified was successfully applied"))
        assertTrue(command("PRJ-2", 0).contains("Could not resolve user due to an internal error code nouser.no user in youtrack"))
        assertTrue(command("PRJ-3", 0).contains("Could not apply the command you specified"))
    }

    @Test
    fun failedCommandsAreMailedToTheAssigneeOrLeaderOrCommitter() {
        process()
        // Both failures reach alice: PRJ-2's, whose committer Stranger is not a known user, and
        // PRJ-3's, whose command failed.
        assertEquals(listOf("alice", "alice"), outbox().map { it.to.getProperty("login") })
        assertTrue(outbox()[0].emailBody.contains("A VCS user Stranger had tried to apply command from VCS commit to issue <a href=\"/issue/PRJ-2\">PRJ-2</a>"))
        assertTrue(outbox()[0].emailBody.contains("<table class=\"tc-changes\">"))
        // Only the e-mail body carries the HTML changes table.
        assertFalse(outbox()[0].jabberBody.contains("<table"))
        assertTrue(outbox()[1].emailBody.contains("Failed to apply command from VCS commit to issue <a href=\"/issue/PRJ-3\">PRJ-3</a>"))
    }

    @Test
    fun failureMailGoesToTheLeaderWithoutAssigneeAndNotToWhoTurnedItOff() {
        tx {
            // With PRJ-2 unassigned, its mail falls to the project leader. Since alice has turned
            // notifications off, the PRJ-3 mail that went to her before is not sent, so the
            // leader's mail is the only one.
            IssueImpl.fromId("PRJ-2").setLink("assignee", null)
            this["alice"].getLink("profile").setProperty("disableCCCNotifications", true)
        }
        process()
        assertEquals(listOf("lead"), outbox().map { it.to.getProperty("login") })
    }
}
