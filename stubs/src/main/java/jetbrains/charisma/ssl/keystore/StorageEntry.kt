// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.ssl.keystore

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity

open class StorageEntry : XdDatabaseEntity() {
    val name by string()
}
