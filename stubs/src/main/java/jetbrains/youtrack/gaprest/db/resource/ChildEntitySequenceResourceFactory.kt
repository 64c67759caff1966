// Stand-in for the host's REST entity layer over the store (the real library is not available here).
package jetbrains.youtrack.gaprest.db.resource

/** Serves the entities of a link as a sub-resource. */
class ChildEntitySequenceResourceFactory<T>(val entityClass: Class<T>)
