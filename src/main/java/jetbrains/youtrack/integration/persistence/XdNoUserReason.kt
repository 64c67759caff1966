/*
 * Models the reasons a change has no matched user as persistent enum entities, one per legacy
 * NoUserReasonImpl constant. Each companion property is a getter, so every read converts its
 * legacy constant through toXd() again and does not cache an entity. Each instance stores a byte
 * code and a processor type string. Description text for a reason comes from mpsType, which
 * receives both the server's entity and this entity.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.xdByteProp
import kotlinx.dnq.xdStringProp

class XdNoUserReason(entity: Entity) : XdEnumEntity(entity) {
    /**
     * The companion is typed on both the legacy implementation and this class, which links the two
     * so that toXd() on a NoUserReasonImpl constant yields an XdNoUserReason.
     */
    companion object : XdLegacyEntityType<NoUserReasonImpl, XdNoUserReason>() {
        /**
         * Every property below is a getter, so callers get a fresh lookup per access; comparing
         * results should use entity equality, not identity.
         */
        val LEGACY_CHANGE                   get() = NoUserReasonImpl.LEGACY_CHANGE.toXd()
        val TEAMCITY_NO_USER_INFO_PROVIDED  get() = NoUserReasonImpl.TEAMCITY_NO_USER_INFO_PROVIDED.toXd()
        val TEAMCITY_NO_USER                get() = NoUserReasonImpl.TEAMCITY_NO_USER.toXd()
        val TEAMCITY_NO_EMAIL_FOR_THAT_USER get() = NoUserReasonImpl.TEAMCITY_NO_EMAIL_FOR_THAT_USER.toXd()
        val TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL get() = NoUserReasonImpl.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL.toXd()
        val TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL get() = NoUserReasonImpl.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL.toXd()
        val TEAMCITY_ERROR_RETRIEVING_USER  get() = NoUserReasonImpl.TEAMCITY_ERROR_RETRIEVING_USER.toXd()
        val UPSOURCE_NO_USER                get() = NoUserReasonImpl.UPSOURCE_NO_USER.toXd()
        val HUB_ERROR_RING_INTEGRATION      get() = NoUserReasonImpl.HUB_ERROR_RING_INTEGRATION.toXd()
        val HUB_ERROR_FORCE_SYNC            get() = NoUserReasonImpl.HUB_ERROR_FORCE_SYNC.toXd()
        val HUB_NULL_USER                   get() =  NoUserReasonImpl.HUB_NULL_USER.toXd()
        val HUB_MULTIPLE_USERS              get() =  NoUserReasonImpl.HUB_MULTIPLE_USERS.toXd()
        val VCS_NOT_IN_COMMITTERS_GROUP     get() = NoUserReasonImpl.VCS_NOT_IN_COMMITTERS_GROUP.toXd()

        /**
         * Bitbucket reasons follow the same pattern, with one getter per legacy constant.
         */
        val BITBUCKET_NO_USER_INFO_PROVIDED get() = NoUserReasonImpl.BITBUCKET_NO_USER_INFO_PROVIDED.toXd()
        val BITBUCKET_NO_USER_FOUND_IN_YOUTRACK  get() = NoUserReasonImpl.BITBUCKET_NO_USER_FOUND_IN_YOUTRACK.toXd()
        val BITBUCKET_USER_NOT_UNIQUE  get() = NoUserReasonImpl.BITBUCKET_USER_NOT_UNIQUE.toXd()
        val BITBUCKET_NO_USER_BY_EMAIL  get() = NoUserReasonImpl.BITBUCKET_NO_USER_BY_EMAIL.toXd()
        val BITBUCKET_NO_RAW_EMAIL  get() = NoUserReasonImpl.BITBUCKET_NO_RAW_EMAIL.toXd()
        val BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED get() = NoUserReasonImpl.BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED.toXd()

        val GITLAB_NO_USER_INFO_PROVIDED get() = NoUserReasonImpl.GITLAB_NO_USER_INFO_PROVIDED.toXd()
        val GITLAB_NO_USER_FOUND_IN_YOUTRACK  get() = NoUserReasonImpl.GITLAB_NO_USER_FOUND_IN_YOUTRACK.toXd()
        val GITLAB_USER_NOT_UNIQUE  get() = NoUserReasonImpl.GITLAB_USER_NOT_UNIQUE.toXd()
        val GITLAB_NO_EMAIL  get() = NoUserReasonImpl.GITLAB_NO_EMAIL.toXd()

        val GITHUB_NO_USER_INFO_PROVIDED get() = NoUserReasonImpl.GITHUB_NO_USER_INFO_PROVIDED.toXd()
        val GITHUB_NO_USER_FOUND_IN_YOUTRACK  get() = NoUserReasonImpl.GITHUB_NO_USER_FOUND_IN_YOUTRACK.toXd()
        val GITHUB_USER_NOT_UNIQUE  get() = NoUserReasonImpl.GITHUB_USER_NOT_UNIQUE.toXd()
        val GITHUB_NO_EMAIL  get() = NoUserReasonImpl.GITHUB_NO_EMAIL.toXd()
    }

    /**
     * A byte column, so codes are limited to the range -128..127.
     */
    val code by xdByteProp()
    val processorType by xdStringProp()

    /**
     * Only the raw entities are passed on; the wrapper types are not seen by mpsType.
     */
    fun getDescription(server: XdVcsServer) = mpsType.getDescription(server.entity, entity)
}
