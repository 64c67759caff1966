// Stand-in for the persistence DSL (the real library is not available here).
package kotlinx.dnq.link

import jetbrains.exodus.database.LinkPolicy
import jetbrains.exodus.entitystore.Entity

sealed class OnDeletePolicy(val linkPolicy: LinkPolicy) {
    object CASCADE : OnDeletePolicy(LinkPolicy(LinkPolicy.Action.CASCADE, null))
    object CLEAR : OnDeletePolicy(LinkPolicy(LinkPolicy.Action.CLEAR, null))
    object FAIL : OnDeletePolicy(LinkPolicy(LinkPolicy.Action.FAIL, null))
    class FAIL_PER_TYPE(message: (linkedEntities: List<Entity>, hasMore: Boolean) -> String) :
            OnDeletePolicy(LinkPolicy(LinkPolicy.Action.FAIL) { linked, hasMore -> message(linked, hasMore) })
}
