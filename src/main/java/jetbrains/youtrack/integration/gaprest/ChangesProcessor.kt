/*
 * Wraps a stored VCS change processor as an access-checked REST entity, with subclasses supplying
 * the server. updateFrom sets the project first, requires it and checks update access before it
 * touches enabled, visible groups or the server link, so a request without a project fails before
 * those fields change. updateProgress starts asynchronous processing when a request sets progress
 * to running. filterByProject turns project queries back into wrappers.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.ChildLinkGroupFactory
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.requireNotNull
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcsChangesProcessors
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlin.sequences.Sequence
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.toXd

abstract class ChangesProcessor : XdDatabaseEntity(), Secured {

    override val xdEntity: XdVcsChangeProcessor
        get() = entity.toXd()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        applyLink(that, ChangesProcessor::project)
        requireNotNull(ChangesProcessor::project)
        project!!.assertUpdateAccess()

        apply(that, ChangesProcessor::enabled)
        apply(that, ChangesProcessor::visibleForGroups) {
            // Each incoming group is passed through UserGroup.updateNotNull, and the results are
            // stored as a mutable list.
            it.visibleForGroups.map { group -> UserGroup.updateNotNull(group) }.toMutableList()
        }

        // attach this processor to the server given in the request
        if (that.provides(ChangesProcessor::server)) {
            // The request is cast to read its server, find() maps it to the stored server, and
            // this processor joins that server's processors.
            val changesProcessors = (that as ChangesProcessor).server!!.find().changesProcessors
            (changesProcessors as MutableCollection<ChangesProcessor>).add(this)
        }
    }

    protected fun updateProgress(that: jetbrains.gap.resource.Entity) {
        // Nothing happens unless the request carries progress with a running flag, and only a true
        // flag acts.
        if (that !is ChangesProcessor || !that.provides(ChangesProcessor::progress)) {
            return
        }
        val newProgress = that.progress
        if (!newProgress.provides(ChangesProcessorProgress::running)) {
            return
        }
        if (newProgress.running) {
            // Starting requires the current progress to pass assertIdle before the server
            // processes just this processor.
            progress.assertIdle()
            server!!.xdEntity.processAsync(listOf(xdEntity))
        }
    }

    override fun canAccess(): Boolean {
        // Elvis binds tighter than &&, so access needs project access (true with no project) and
        // either permission to see changes or project update rights.
        return project?.canAccess() ?: true && (xdEntity.canSeeChanges(loggedInUser.toXd<XdUser>()) || project?.canUpdate() ?: true)
    }

    var project: Project? by directed(Project::class)

    var enabled: Boolean by boolean()

    var visibleForGroups: Collection<UserGroup> by directed_many(UserGroup::class)
            .resource(childLinkGroup)
            .filter(securityFilter)

    abstract val server: VcsServer<*>?

    open val progress: ChangesProcessorProgress
        get() = ChangesProcessorProgress(this)

    companion object {
        // only groups the current user can access are exposed
        val securityFilter: (ChangesProcessor, Any?) -> Boolean = { _, group -> (group as UserGroup).canAccess() }

        // Wrapping each match throws if no registered handler accepts it.
        fun filterByProject(processors: XdQuery<XdVcsChangeProcessor>, project: Project): Sequence<ChangesProcessor> {
            val projectQuery = project.entity.toXd<XdProject>().vcsChangesProcessors
            return (projectQuery intersect processors).asSequence().map { getChangesProcessorAwareCollection().wrap(it) }
        }
    }
}

val childLinkGroup = ChildLinkGroupFactory<ChangesProcessor>()
