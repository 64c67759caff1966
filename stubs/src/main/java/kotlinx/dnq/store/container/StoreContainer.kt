// Stand-in for the persistence DSL (the real library is not available here).
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore get() = TransientEntityStore.getInstance()
}
