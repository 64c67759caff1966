// Stand-in for the host's REST entity framework (the real library is not available here).
// An entity either wraps a stored entity or carries the values of a request. A request is a
// subclass made at run time whose property reads give the request's values where it has them;
// entity classes are compiled open for that (see Open).
package jetbrains.gap.resource

import org.springframework.cglib.proxy.Enhancer
import org.springframework.cglib.proxy.MethodInterceptor
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

annotation class Open

@Open
abstract class Entity {
    /** The request's values by property name. */
    final val provided: MutableMap<String, Any?> = mutableMapOf()

    open val id: String get() = provided["id"] as String? ?: ""

    fun provides(property: KProperty<*>) = provided.containsKey(property.name)
}

interface Secured {
    fun canAccess(): Boolean
}

/** A request of the class carrying these values; its id is the value "id". */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> request(cls: Class<T>, vararg values: Pair<String, Any?>): T {
    val enhancer = Enhancer()
    enhancer.setSuperclass(cls)
    enhancer.setCallback(MethodInterceptor { obj, method, args, proxy ->
        val provided: Map<String, Any?>? = (obj as Entity).provided
        val name = method.name.removePrefix("get").replaceFirstChar { it.lowercase() }
        if (args.isEmpty() && method.name.startsWith("get") && provided != null && provided.containsKey(name)) provided[name]
        else proxy.invokeSuper(obj, args)
    })
    return (enhancer.create() as T).also { it.provided.putAll(values) }
}

/**
 * Sets the property from the request when the request has it, through transform; a property the
 * entity doesn't let be updated is refused.
 */
fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>, transform: (T) -> V = { property.get(it) }) {
    if (!that.provides(property)) return
    if (this is jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity && !canUpdateProperty(property)) {
        throw ForbiddenException("${property.name} can't be updated")
    }
    @Suppress("UNCHECKED_CAST")
    property.set(this, transform(that as T))
}
