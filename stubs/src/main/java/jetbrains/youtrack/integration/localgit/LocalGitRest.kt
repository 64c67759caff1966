// Stand-in VCS integration kind (the real per-server integrations are not in this repository):
// its REST entities.
package jetbrains.youtrack.integration.localgit

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.gaprest.VcsServer
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.stereotype.Component

open class LocalGitServer : VcsServer<LocalGitChangesProcessor>() {
    override fun changesProcessorClass() = LocalGitChangesProcessor::class

    override fun changesProcessorMpsClass() = LocalGitChangesProcessorImpl::class
}

open class LocalGitChangesProcessor : ChangesProcessor() {
    override val server: VcsServer<*>? by directed(LocalGitServer::class)

    var branchSpec by string()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, LocalGitChangesProcessor::branchSpec)
        updateProgress(that)
    }
}

@Component
class LocalGitChangesProcessorAware : ChangesProcessorAware {
    override fun match(processor: XdVcsChangeProcessor) = processor is XdLocalGitChangesProcessor

    override fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor = XodusDatabase.wrap(LocalGitChangesProcessor::class.java, processor.entity)
}
