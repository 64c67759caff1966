// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.charisma.event

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

enum class InMemoryEventType { ADD, REMOVE, UPDATE }

/** What one transaction changed: who made it, when, and which entities it removed. */
class InMemoryTransactionEventsData(val author: Entity?, val changesTracker: ChangesTracker, val timestamp: Long)

class ChangesTracker(private val removed: Collection<Entity>) {
    fun isRemoved(entity: TransientEntity) = entity in removed
}
