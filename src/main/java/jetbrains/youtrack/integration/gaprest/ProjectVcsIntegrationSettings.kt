/*
 * Per-project VCS integration settings with id "<projectId>-vcsIntegrationSettings", holding the
 * project's change processors filtered from all processors once, when the object is built.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

open class ProjectVcsIntegrationSettings(val project: Project) : Entity(), ProjectPlugin {
    override val id: String
        get() = "${project.id}-vcsIntegrationSettings"

    val processors: List<ChangesProcessor> = ChangesProcessor.filterByProject(XdVcsChangeProcessor.all(), project).toList()
}
