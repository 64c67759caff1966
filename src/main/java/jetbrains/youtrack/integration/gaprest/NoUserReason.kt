/*
 * Exposes a persisted `XdNoUserReason` enum value as a REST entity whose `code` is read as a byte.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason

import kotlinx.dnq.toXd

open class NoUserReason : EnumXdEntity() {
    override val xdEntity: XdNoUserReason
        get() = entity.toXd()
    val code: Byte by byte()
}
