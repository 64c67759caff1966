/*
 * Checks two data migrations against entities written in the shape older data had. Each test
 * writes old-shaped entities in one transaction, runs the migration in another and reads the
 * outcome in a third, so assertions see committed state. The shouldApply calls before and after
 * each run show that a migration reports itself finished once it has run against the same metadata
 * entity.
 */
package jetbrains.youtrack.integration.refactoring

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.integration.HostTest
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class MigrationsTest : HostTest() {
    /**
     * Resolved on each access to the current transaction's session, so it is only usable inside a
     * tx block.
     */
    private val session get() = DnqUtils.getCurrentTransientSession()

    /** A change as an older version stored it: its processor in the to-one link only. */
    private fun oldChange(processor: Entity, version: String) = session.newEntity("VcsChange").apply {
        setLink("issue", IssueImpl.fromId("PRJ-1"))
        setLink("processor", processor)
        setProperty("version", version)
    }

    @Test
    fun reasonCodesBecomeReasonLinksOnce() {
        // The metadata entity passed to shouldApply and run; after run, shouldApply on this same
        // entity returns false.
        val meta = tx { session.newEntity("ApplicationMetaData").toXd<XdApplicationMetaData>() }
        val migration = RefactoringMigrateReasonsPersistentEnums()
        val changes = tx {
            val github = session.newEntity("GithubRepo")
            // Pairs of old user and hub reason codes. Traced: 2/103 become
            // GITHUB_NO_USER_FOUND_IN_YOUTRACK/HUB_NULL_USER, 5/0 become
            // VCS_NOT_IN_COMMITTERS_GROUP/LEGACY_CHANGE, and -1/0 give no user reason with
            // LEGACY_CHANGE, so code -1 maps to null and hub code 0 to LEGACY_CHANGE.
            listOf(2 to 103, 5 to 0, -1 to 0).map { (code, hub) ->
                oldChange(github, "v$code").apply {
                    // The change also gets the newer multi-valued link, which the reason migration
                    // expects to find.
                    addLink("processors", github)
                    // Codes are stored as bytes, the type the migration reads.
                    setProperty("userNotFoundReason", code.toByte())
                    setProperty("hubUserNotFoundReason", hub.toByte())
                }
            }
        }
        tx {
            assertTrue(migration.shouldApply(meta))
            migration.run(meta)
            assertFalse(migration.shouldApply(meta))
        }
        tx {
            val migrated = changes.map { it.toXd<XdVcsChange>() }
            assertEquals(listOf(XdNoUserReason.GITHUB_NO_USER_FOUND_IN_YOUTRACK, XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP, null), migrated.map { it.noUserReason })
            assertEquals(listOf(XdNoUserReason.HUB_NULL_USER, XdNoUserReason.LEGACY_CHANGE, XdNoUserReason.LEGACY_CHANGE), migrated.map { it.noHubUserReason })
            // The old byte properties are removed once they have been converted to links.
            assertNull(changes[0].getProperty("userNotFoundReason"))
            assertNull(changes[0].getProperty("hubUserNotFoundReason"))
        }
    }

    @Test
    fun processorsAreRedefinedWithoutTheDescriptorAndCorrectedWithIt() {
        val meta = tx { session.newEntity("ApplicationMetaData") }
        val redefined = RefactoringMultipleChangeProcessorsRedefined()
        val correction = RefactoringMultipleChangeProcessorsCorrection()
        val old = tx {
            // Before the descriptor entity exists, only the redefinition applies.
            assertFalse(correction.shouldApply(meta))
            assertTrue(redefined.shouldApply(meta))
            // redefined.apply copies the to-one processor into the processors list, which the next
            // transaction confirms.
            oldChange(this["processor"], "v1").also { redefined.apply(meta) }
        }
        tx {
            assertEquals(listOf(this["processor"]), old.getLinks("processors").toList())
            assertFalse(redefined.shouldApply(meta))
            // Creating a descriptor with this uid is what makes the correction applicable.
            session.newEntity("RefactoringDescriptor").setProperty("uid", "Allow a change to refer to multiple changes processors")
        }
        tx {
            assertTrue(correction.shouldApply(meta))
            // Clearing the to-one link and leaving a stale order property sets up both things the
            // correction repairs: it restores the link from processors and deletes the property.
            old.setLink("processor", null)
            this["processor"].setProperty("_int_element_order_VcsChange_processors", 3)
            correction.apply(meta)
            assertFalse(correction.shouldApply(meta))
        }
        tx {
            assertEquals(this["processor"], old.getLink("processor"))
            assertNull(this["processor"].getProperty("_int_element_order_VcsChange_processors"))
        }
    }
}
