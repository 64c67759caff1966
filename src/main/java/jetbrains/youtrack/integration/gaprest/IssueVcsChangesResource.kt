/*
 * Adds a `vcsChanges` sub-resource to each issue, listing the issue's VCS change links wrapped as
 * REST `VcsChange` entities. Creating a link looks up a change by version and attaches it through
 * that change's first processor. Applying a state either detaches a link, restores a detached one,
 * or manually attaches a change, moving it off another issue if needed. Only manually attached
 * links may be deleted, and every attach path first rejects a version the issue already holds.
 */
package jetbrains.youtrack.integration.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcsChanges
import jetbrains.youtrack.integration.service.findChange
import jetbrains.youtrack.integration.vcs.VcsChangeImpl
import jetbrains.youtrack.integration.vcs.VcsMethods

import kotlin.reflect.KClass

import kotlinx.dnq.query.addAll
import kotlinx.dnq.toXd

class IssueVcsChangesResource : PluginResource<Issue> {
    override val path: String = "vcsChanges"

    override fun invoke(item: Issue): Any {
        return object : RootEntitySequenceResource<VcsChange> {
            override val baseType: KClass<out VcsChange> = VcsChange::class

            /**
             * Each persistent change is wrapped again on every read, so callers see a fresh
             * sequence each time.
             */
            override val all: Sequence<VcsChange>
                get() = item.xdEntity.vcsChanges.map { XodusDatabase.wrap(VcsChange::class.java, it.entity) as VcsChange }.asSequence()

            override fun getElementResource(element: VcsChange): Any {
                return RootSequenceElementResource(element, this)
            }

            override fun assertDeleteAccess(entity: VcsChange?) {
                entity ?: throw NotFoundException("No entity provided")
                // The REST state is an Int while the `VcsChangeImpl` constants are converted with
                // `toInt()`, so each comparison goes through that conversion.
                if (entity.state != VcsChangeImpl.MANUALLY_ATTACHED.toInt()) {
                    throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Can_only_remove_a_manually_attached_change"))
                }
            }

            override fun assertUpdateAccess() {
                item.assertUpdateAccess()
            }

            override fun doDelete(entity: VcsChange) {
                entity.delete()
            }

            /**
             * The incoming entity supplies only the version; the returned entity is the newly
             * persisted link, not the argument.
             */
            override fun doCreate(entity: VcsChange): VcsChange {
                checkAlreadyExists(entity)
                val change = item.xdEntity.findChange(entity.version)
                if (change != null) {
                    // The found change must have at least one processor, because `first()` throws
                    // on an empty collection.
                    val processor = change.processors.first().toXd<XdVcsChangeProcessor>()
                    val newChange = processor.addChange(change, item.xdEntity)
                    return XodusDatabase.wrap(VcsChange::class.java, newChange.entity) as VcsChange
                } else {
                    throw NotFoundException(localizer.localizedMsg("IssueVcsChangesResource.Could_not_find_change_with_version_{0}", entity.version))
                }
            }

            /**
             * Dispatches on the requested state, not the stored one; the DETACHED and DEFAULT
             * branches return the entity re-read after the update.
             */
            override fun doApply(entity: VcsChange): VcsChange {
                when (entity.state) {
                    // Detaching is accepted from any current state.
                    VcsChangeImpl.DETACHED.toInt() -> {
                        val xdVcsChange = entity.entity.toXd<XdVcsChange>()
                        xdVcsChange.state = VcsChangeImpl.DETACHED
                        return entity.find()
                    }
                    VcsChangeImpl.DEFAULT.toInt() -> {
                        // a change that was never auto-attached cannot be unmarked as not relevant
                        val xdVcsChange = entity.entity.toXd<XdVcsChange>()
                        // DEFAULT is reachable only from DETACHED, so a manual or never-attached
                        // link cannot be turned into an automatic one.
                        if (xdVcsChange.state == VcsChangeImpl.DETACHED) {
                            xdVcsChange.state = VcsChangeImpl.DEFAULT
                            return entity.find()
                        } else {
                            throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.This_change_has_never_been_autoattached_to_the_issue"))
                        }
                    }
                    // Manual attach: if the request names a different issue, the change is moved
                    // from that issue; otherwise it is created as in `doCreate`.
                    VcsChangeImpl.MANUALLY_ATTACHED.toInt() -> {
                        checkAlreadyExists(entity)

                        val anotherIssue = entity.issue?.find()?.xdEntity
                        if (anotherIssue != null && anotherIssue != item.xdEntity) {
                            // The other issue must really hold this version, otherwise the move is
                            // rejected before anything is changed.
                            val anotherAssociatedChange = anotherIssue.vcsChanges.firstOrNull { it.version == entity.version }
                            if (anotherAssociatedChange == null) {
                                throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_{0}_does_not_have_change_{1}_attached", anotherIssue.idReadable, entity.version))
                            }
                            // The old link is kept but marked DETACHED rather than deleted, so it
                            // can later be restored to DEFAULT.
                            anotherAssociatedChange.state = VcsChangeImpl.DETACHED
                            val change = anotherAssociatedChange.toDto()
                            VcsMethods.prepareToAttach(change, item.entity)
                            val processor = change.processors.first().toXd<XdVcsChangeProcessor>()
                            val newChange = processor.addChange(change, item.xdEntity)
                            // Copies every processor of the old link onto the new one, so the move
                            // does not lose processor associations.
                            newChange.processors.addAll(anotherAssociatedChange.processors)
                            return XodusDatabase.wrap(VcsChange::class.java, newChange.entity) as VcsChange

                        } else {
                            return doCreate(entity)
                        }
                    }
                    else -> throw FieldException("state", VcsChange::class.java, "incorrect-value")
                }
            }

            /**
             * Matches on version only, so a second link with the same version is refused whatever
             * its state.
             */
            private fun checkAlreadyExists(entity: VcsChange) {
                val existingVcsChange = item.xdEntity.vcsChanges.firstOrNull { it.version == entity.version }
                if (existingVcsChange != null) {
                    throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_is_already_associated_with_the_change"))
                }
            }
        }
    }
}
