// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.youtrack.api.events.Event

/** One item of an issue's activity stream, made from an event. */
open class ActivityItemImpl(private val source: Event? = null) {
    val event: Event get() = source ?: throw IllegalStateException("No event in $javaClass")
    open val added: List<Any> get() = emptyList()
    open val removed: List<Any> get() = emptyList()
}
