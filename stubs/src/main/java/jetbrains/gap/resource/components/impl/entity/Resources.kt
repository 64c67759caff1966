// Stand-in for the host's REST entity framework (the real library is not available here).
// A resource over a sequence of entities: the host checks access, then calls the do- methods.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import kotlin.reflect.KClass

interface RootEntitySequenceResource<T : Entity> {
    val baseType: KClass<out T>
    val all: Sequence<T>
    fun getElementResource(element: T): Any
    fun assertDeleteAccess(entity: T?)
    fun assertUpdateAccess()
    fun doDelete(entity: T)
    fun doCreate(entity: T): T
    fun doApply(entity: T): T

    fun create(request: T): T {
        assertUpdateAccess()
        return doCreate(request)
    }

    fun update(request: T): T {
        assertUpdateAccess()
        return doApply(request)
    }

    fun delete(element: T?) {
        assertUpdateAccess()
        assertDeleteAccess(element)
        doDelete(element!!)
    }
}

class RootSequenceElementResource<T : Entity>(val element: T, val parent: RootEntitySequenceResource<T>) {
    fun get() = element
    fun delete() = parent.delete(element)
}
