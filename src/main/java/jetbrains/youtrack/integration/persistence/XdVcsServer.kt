/*
 * Maps a stored VCS server with a unique required URL, an enabled flag, the start time of the last
 * fetch and an optional SSL key entry. Fetch checks and processing go to the legacy type from
 * getMpsType().
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.vcs.VcsServerImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<VcsServerImpl, XdVcsServer>()

    var enabled by xdBooleanProp()
    var url    by xdRequiredStringProp(unique = true)
    var lastFetchStart by xdLongProp()
    var sslKey         by xdLink0_1(XdStorageEntry)

    val nextFetchAllowed get() = getMpsType().isNextFetchAllowed(entity)

    /**
     * A null argument is passed on as null, not as an empty list.
     */
    fun process(changeProcessors: Iterable<XdVcsChangeProcessor>? = null) {
        getMpsType().process(changeProcessors?.map { it.entity }, entity)
    }

    /**
     * Unwraps processors the same way as process, but calls the asynchronous delegate.
     */
    fun processAsync(changeProcessors: Iterable<XdVcsChangeProcessor>? = null) {
        getMpsType().processAsync(changeProcessors?.map { it.entity }, entity)
    }
}
