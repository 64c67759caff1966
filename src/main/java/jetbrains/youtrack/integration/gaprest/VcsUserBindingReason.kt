/*
 * Exposes a stored no-user reason as a REST entity whose id is its numeric code rendered as a
 * string.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import kotlinx.dnq.toXd

open class VcsUserBindingReason : XdDatabaseEntity() {

    override val xdEntity: XdNoUserReason get() = entity.toXd<XdNoUserReason>()

    override val id: String get() = xdEntity.code.toString()

    open val code: Byte by byte()
}
