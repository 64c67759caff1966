// Stand-in for the host's REST entity framework (the real library is not available here).
// Property delegates of REST entities: a request's value (or none), or the wrapped stored
// entity's. A filter hides values the current user may not see.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class GapProperty<V>(
        private val hidden: V,
        private val read: (XdDatabaseEntity, String) -> V,
        private val write: (XdDatabaseEntity, String, V) -> Unit) : ReadWriteProperty<Entity, V> {
    private var visible: ((Any, Any?) -> Boolean)? = null

    @Suppress("UNCHECKED_CAST")
    fun filter(filter: (Nothing, Any?) -> Boolean): GapProperty<V> = apply { visible = filter as (Any, Any?) -> Boolean }

    fun resource(resource: Any): GapProperty<V> = this

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): V {
        if (thisRef.provided.containsKey(property.name)) return thisRef.provided[property.name] as V
        if (thisRef !is XdDatabaseEntity || !thisRef.isStored) return hidden
        val value = read(thisRef, property.name)
        val show = visible ?: return value
        return if (value is Collection<*>) value.filter { show(thisRef, it) } as V else if (show(thisRef, value)) value else hidden
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V) {
        if (thisRef is XdDatabaseEntity && thisRef.isStored) write(thisRef, property.name, value)
        else thisRef.provided[property.name] = value
    }
}

private fun <V> primitive(default: V) = GapProperty<V>(default,
        { e, name -> e.entity.getProperty(name) as V? ?: default },
        { e, name, value -> e.entity.setProperty(name, value as Comparable<*>?) })

fun string() = primitive<String?>(null)
fun boolean() = primitive(false)
fun byte() = primitive<Byte>(0)
fun long() = primitive(0L)

/** A whole number, whatever width it is stored in. */
fun int() = GapProperty(0, { e, name -> (e.entity.getProperty(name) as Number?)?.toInt() ?: 0 }, { e, name, value -> e.entity.setProperty(name, value) })
