// Stand-in for the host's REST entity layer over the store (the real library is not available here).
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

/** 400 when the entity has no value for the property. */
fun <T : Entity> T.requireNotNull(property: KProperty1<T, *>) {
    if (property.get(this) == null) throw BadRequestException("${property.name} is required")
}
