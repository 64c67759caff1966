// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class User : XdDatabaseEntity() {
    override val xdEntity: XdUser get() = entity.toXd()
}
