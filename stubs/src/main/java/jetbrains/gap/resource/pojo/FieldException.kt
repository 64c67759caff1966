// Stand-in for the host's REST entity framework (the real library is not available here).
package jetbrains.gap.resource.pojo

import javax.ws.rs.BadRequestException

/** A request's field with a value the resource can't take: 400. */
class FieldException(val field: String, val entityClass: Class<*>, val code: String) :
        BadRequestException("$code: ${entityClass.simpleName}.$field")
