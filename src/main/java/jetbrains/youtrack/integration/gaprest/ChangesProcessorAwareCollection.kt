/*
 * For a stored change processor, picks the first Spring-injected ChangesProcessorAware whose match
 * accepts it, and lets that handler build the REST wrapper.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("changesProcessorAwareCollection")
class ChangesProcessorAwareCollection {

    @Autowired
    private lateinit var collection: List<ChangesProcessorAware>

    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor {
        val aware = collection.firstOrNull { it.match(processor) }
        // With no match, a RuntimeException names the processor id.
        return aware?.wrap(processor)
                ?: throw RuntimeException("Unregistered change processor ${processor.entity.toIdString()}")
    }
}
