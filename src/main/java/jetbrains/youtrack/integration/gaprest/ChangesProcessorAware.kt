package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

/**
 * Each integration kind gives its processors their REST class.
 */
interface ChangesProcessorAware {
    fun match(processor: XdVcsChangeProcessor): Boolean

    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor
}
