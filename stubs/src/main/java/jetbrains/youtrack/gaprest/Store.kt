// Stand-in for the host's REST entity layer over the store (the real library is not available here).
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore

val transientEntityStore: TransientEntityStore get() = TransientEntityStore.getInstance()
