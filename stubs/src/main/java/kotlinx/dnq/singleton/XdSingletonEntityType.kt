// Stand-in for the persistence DSL (the real library is not available here). The one entity of a
// singleton type is created, and initialised, on first read.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.store.container.StoreContainer

abstract class XdSingletonEntityType<T : XdEntity>(name: String? = null, storeContainer: StoreContainer? = null) :
        XdNaturalEntityType<T>(name, storeContainer) {
    open fun T.initSingleton() {}

    fun get(): T = all().firstOrNull() ?: new { initSingleton() }
}
