/*
 * Maps a stored VCS change processor that links one VCS server to one project, with an enabled
 * flag, a taxidermy flag and the user groups it is visible to. Each operation unwraps typed
 * wrappers into raw entities and delegates to the legacy type from getMpsType().
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<ChangesProcessorImpl, XdVcsChangeProcessor>()

    /**
     * Deleting the linked server or project also deletes this processor.
     */
    var server by xdLink1(XdVcsServer, onTargetDelete = OnDeletePolicy.CASCADE)
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()
    val visibleForGroups by xdLink0_N(XdUserGroup)
    var taxidermy by xdBooleanProp()

    /**
     * Calls getMpsType() twice: once to turn the change and this processor into a DTO, then again
     * to build the link from that DTO.
     */
    fun getChangeUrl(change: XdVcsChange): String =
        getMpsType().getChangeHref(getMpsType().toDto(change.entity, entity), entity)

    fun canSeeChanges(user: XdUser) = getMpsType().isAccessible(user.entity, this.entity)

    /**
     * The legacy type returns a raw entity, which toXd() wraps back into a typed change.
     */
    fun addChange(dto: CommonChangeDTO, issue: XdIssue): XdVcsChange =
        getMpsType().addChange(dto, issue.entity, entity).toXd()

}
