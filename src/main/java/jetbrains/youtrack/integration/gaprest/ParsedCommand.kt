/*
 * Exposes one `CommandExecutionInfo` as a REST entity, with id "start:end" (for example "5:12").
 * Every property goes through `info`, which throws when the entity was built without one.
 */
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo
import jetbrains.gap.resource.Entity

open class ParsedCommand(@field:JsonIgnore private val _info: CommandExecutionInfo? = null) : Entity() {
    override val id: String
        get() = "${info.start}:${info.end}"

    val start: Int
        get() = info.start

    val end: Int
        get() = info.end

    val hasError: Boolean
        get() = info.isError

    val errorText: String?
        get() = info.errorText

    private val info: CommandExecutionInfo
        get() = _info ?: throw RuntimeException("Trial to access property \"info\" in $javaClass")
}
