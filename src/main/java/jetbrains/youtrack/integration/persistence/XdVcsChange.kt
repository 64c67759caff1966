/*
 * Persists one VCS change attached to an issue as a DNQ entity, with scalar properties and links
 * to users, reasons, the issue and change processors. Access checks flow from the instance
 * canAccess into the companion one, which passes if any linked processor lets the user see
 * changes. DTO conversion and command info reading hand the raw entity to mpsType.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.VcsChangeImpl
import jetbrains.youtrack.integration.vcs.VcsConstraintErrorMessageUtil
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdByteProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<VcsChangeImpl, XdVcsChange>() {
        fun canAccess(user: XdUser, processors: Iterable<XdVcsChangeProcessor>): Boolean {
            // An empty processor set gives false, since any finds no match.
            return processors.any { processor -> processor.canSeeChanges(user) }
        }
    }

    // Prefers the fetch time and falls back to the change date
    fun getCreated(): Long = fetched ?: date?.millis ?: throw RuntimeException("VcsChange [${entity.toIdString()}:${issue.idReadable} has no creation time")
    var userName by xdStringProp()
    /**
     * Deleting a linked user fails, with an error built from the linking changes and a flag for
     * whether more exist.
     */
    var user by xdLink0_1(XdUser,
            onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE({ linked: List<Entity>, hasMore: Boolean ->
                VcsConstraintErrorMessageUtil.createReportAboutVcsChanges(linked, hasMore)
            }))
    var noUserReason by xdLink0_1(XdNoUserReason)
    var noHubUserReason by xdLink0_1(XdNoUserReason)
    var date by xdDateTimeProp()
    var text by xdBlobStringProp("comment")
    var version by xdStringProp()
    var branch by xdStringProp()
    var files by xdIntProp()
    /**
     * Deleting the issue deletes this change too.
     */
    var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var commandExecutionInfos by xdBlobStringProp()
    var state by xdByteProp()
    /**
     * Deleting a processor only drops it from this set, unlike the single processor link below,
     * whose deletion deletes the change.
     */
    val processors by xdLink1_N(XdVcsChangeProcessor, onTargetDelete = OnDeletePolicy.CLEAR)
    var processor by xdLink1(XdVcsChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)
    var id by xdLongProp()
    var fetched by xdNullableLongProp()


    fun toDto(): CommonChangeDTO = mpsType.toDto(entity)

    fun canAccess(user: XdUser): Boolean {
        return canAccess(user, processors.asIterable())
    }

    fun getCommandExecutionInfos_2(): Iterable<CommandExecutionInfo> = mpsType.getCommandExecutionInfos(entity)
}
