// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.charisma.plugin

/** A sub-resource a plugin adds under a host entity's path. */
interface PluginResource<T> {
    val path: String
    operator fun invoke(item: T): Any
}
