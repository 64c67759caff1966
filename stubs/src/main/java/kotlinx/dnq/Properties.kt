// Stand-in for the persistence DSL (the real library is not available here). Property delegates
// read and write the wrapped entity; a missing number or boolean reads as its zero. A required or
// unique property gives the store that rule when its class is first built.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import org.joda.time.DateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class XdProperty<V>(
        private val dbName: String?,
        private val read: (Comparable<*>?) -> V,
        private val write: (V) -> Comparable<*>?,
        private val required: Boolean = false,
        private val unique: Boolean = false) : ReadWriteProperty<XdEntity, V> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdProperty<V> {
        val owner = (if (required || unique) XdModel.declaringTypeOf(property) else null) ?: return this
        val name = dbName ?: property.name
        if (required) TransientEntityStore.getInstance().setRequired(owner, name)
        if (unique) TransientEntityStore.getInstance().setUnique(owner, name)
        return this
    }

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V = read(thisRef.entity.getProperty(dbName ?: property.name))
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) {
        thisRef.entity.setProperty(dbName ?: property.name, write(value))
    }
}

class XdBlobStringProperty(private val dbName: String?) : ReadWriteProperty<XdEntity, String?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): String? = thisRef.entity.getBlobString(dbName ?: property.name)
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: String?) {
        thisRef.entity.setBlobString(dbName ?: property.name, value)
    }
}

/**
 * Unlike kotlinx.dnq, whose xdStringProp and xdRequiredStringProp also accept trimmed and
 * constraints arguments, this stub takes only a database name (and a unique flag), so neither
 * trimming nor property constraints can be given here.
 */
fun xdStringProp(dbName: String? = null) = XdProperty<String?>(dbName, { it as String? }, { it })

fun xdRequiredStringProp(unique: Boolean = false, dbName: String? = null) =
        XdProperty<String>(dbName, { it as String? ?: throw IllegalStateException("Required property $dbName is not set") }, { it }, true, unique)

fun xdBooleanProp(dbName: String? = null) = XdProperty<Boolean>(dbName, { it as Boolean? ?: false }, { it })
fun xdByteProp(dbName: String? = null) = XdProperty<Byte>(dbName, { it as Byte? ?: 0 }, { it })
fun xdIntProp(dbName: String? = null) = XdProperty<Int>(dbName, { it as Int? ?: 0 }, { it })
fun xdLongProp(dbName: String? = null) = XdProperty<Long>(dbName, { it as Long? ?: 0L }, { it })
fun xdNullableLongProp(dbName: String? = null) = XdProperty<Long?>(dbName, { it as Long? }, { it })
fun xdDateTimeProp(dbName: String? = null) = XdProperty<DateTime?>(dbName, { (it as Long?)?.let { millis -> DateTime(millis) } }, { it?.millis })
fun xdBlobStringProp(dbName: String? = null) = XdBlobStringProperty(dbName)
