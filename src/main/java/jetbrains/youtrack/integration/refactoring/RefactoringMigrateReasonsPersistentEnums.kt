/*
 * Migrates the raw byte reason codes stored on each VCS change into links to XdNoUserReason
 * entries, working through all changes in batches of 1000. For a change with a processor link,
 * that processor's type selects the user reason, while the hub reason is looked up under the
 * UpsourceChangesProcessor type. Both raw properties are then cleared. Changes without a processor
 * are only logged. markApplied runs once, after every batch.
 */
package jetbrains.youtrack.integration.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

class RefactoringMigrateReasonsPersistentEnums : XdRefactoring() {
    companion object : KLogging()

    override fun apply(meta: XdApplicationMetaData) {
        XdVcsChange.all().processInBatches("Migrated %d VcsChange", 1000) {
            val mpsEntity = it.entity
            // A null read falls back to 0.
            val noUserReasonCode: Byte = PrimitiveAssociationSemantics.get(mpsEntity, "userNotFoundReason", Byte::class.java, 0) ?: 0
            val processor = mpsEntity.getLink("processor")
            if (processor != null) {
                it.noUserReason = find(noUserReasonCode, processor.type)
                PrimitiveAssociationSemantics.set(mpsEntity, "userNotFoundReason", null)
                val noHubUserReasonCode: Byte = PrimitiveAssociationSemantics.get(mpsEntity, "hubUserNotFoundReason", Byte::class.java, 0) ?: 0
                it.noHubUserReason = findHub(noHubUserReasonCode)
                // A change with a processor is migrated, so the warning below is skipped.
                PrimitiveAssociationSemantics.set(mpsEntity, "hubUserNotFoundReason", null)
                return@processInBatches
            }
            logger.warn("No processor exists in DB for VCS change ${it.entityId.localId}")
        }

        markApplied()
    }

    private fun find(code: Byte, processorType: String): XdNoUserReason? {
        // A code of -1 means no reason, so the link is left empty.
        if (code == (-1).toByte()) return null
        // Code 5 for these three processor types maps straight to VCS_NOT_IN_COMMITTERS_GROUP
        // without a query.
        if (code == 5.toByte() && (processorType == "BitbucketChangesProcessor" || processorType == "GitLabChangesProcessor" || processorType == "GithubRepo")) {
            return XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP
        }
        // Both code and processor type must match; if nothing matches, a warning is logged and
        // null is returned.
        val reason = XdNoUserReason.filter { (it.code eq code) and (it.processorType eq processorType) }.firstOrNull()
        if (reason == null) {
            logger.warn("Incorrect reason code $code for $processorType")
        }
        return reason
    }

    private fun findHub(code: Byte): XdNoUserReason? {
        // Any other hub code goes through find, so -1 still yields null, and 5 yields
        // VCS_NOT_IN_COMMITTERS_GROUP only if a matching entry exists.
        if (code == 0.toByte()) return XdNoUserReason.LEGACY_CHANGE
        return find(code, "UpsourceChangesProcessor")
    }

}
