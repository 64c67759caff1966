/*
 * Reports whether the changes processor given as `parent` is busy and what message to show for it,
 * reading both from a progress-state holder fetched from the service locator on every access.
 * `running`, `message` and `assertIdle` all dereference `parent` with `!!`, so they need an
 * instance built with a processor.
 */
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.WebApplicationException

import jetbrains.gap.resource.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.misc.ProgressStateHolder

open class ChangesProcessorProgress(@field:JsonIgnore val parent: ChangesProcessor? = null) : Entity() {
    override val id: String
        get() = "changesProcessorProgress"

    val running: Boolean
        get() = holder.isRunning(parent!!.entity)

    /**
     * While running, this is the progress message; once idle, it is the state message.
     */
    val message: String
        get() = if (running) {
            holder.getProgressMessage(parent!!.entity)
        } else holder.getStateMessage(parent!!.entity)

    /**
     * Guards operations that must not overlap a running job by answering HTTP 405.
     */
    fun assertIdle() {
        if (running) {
            // method not allowed
            throw WebApplicationException(405)
        }
    }

    @get:JsonIgnore
    private val holder: ProgressStateHolder
        get() = ServiceLocator.getBean("progressStateHoder") as ProgressStateHolder
}
