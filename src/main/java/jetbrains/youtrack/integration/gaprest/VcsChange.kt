package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.int
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.integration.persistence.XdVcsChange
import kotlinx.dnq.toXd

/**
 * A VCS change of an issue as REST shows it: 0 attached by processing, 1 attached manually, 2
 * marked not relevant.
 */
open class VcsChange : XdDatabaseEntity() {
    override val xdEntity: XdVcsChange get() = entity.toXd()

    var state: Int by int()

    var version: String? by string()

    var issue: Issue? by directed(Issue::class)
}
