// Stand-in for the issue tracker's activity stream (the host is not available here).
package jetbrains.youtrack.event.liveupdate

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

/** The stored entity of the id; it must still be there. */
fun toTransientEntity(id: EntityId, store: TransientEntityStore): Entity =
        store.getEntity(id) ?: throw IllegalStateException("Entity $id is gone")
