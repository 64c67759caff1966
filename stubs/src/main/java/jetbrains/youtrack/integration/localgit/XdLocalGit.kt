// Stand-in VCS integration kind (the real per-server integrations are not in this repository): a
// server whose url is a local git repository on this machine.
package jetbrains.youtrack.integration.localgit

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.persistence.XdTriggerSettingsType
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.xdStringProp

class XdLocalGitServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdLegacyEntityType<LocalGitServerImpl, XdLocalGitServer>()

    var name by xdStringProp()
}

class XdLocalGitChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdLegacyEntityType<LocalGitChangesProcessorImpl, XdLocalGitChangesProcessor>()

    var branchSpec by xdStringProp()
}

/** When the kind's servers are processed on schedule. */
class XdLocalGitTriggerSettings(entity: Entity) : XdTriggerSettings(entity) {
    companion object : XdTriggerSettingsType<XdLocalGitTriggerSettings>("LocalGitTriggerSettings")
}
