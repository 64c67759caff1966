/*
 * Defines a search field named "VcsChange" that registers one alias and is multi-valued, yet takes
 * part in no filtering: it accepts no value, filters to an empty result and matches no issue.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.smartui.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue

class VcsChangeFilterField : BaseField() {

    override fun getAliases(): Iterable<FieldAlias> = _aliases
    private val _aliases = listOf(FieldAlias(0, FIELD_NAME, FieldAlias.NONE))

    override fun getTreeKeys(): Iterable<String> = listOf<String>()

    override fun getPresentation(): String = FIELD_NAME

    override fun getOrdinal() = -1

    override fun isMultivalue() = true

    override fun acceptsFieldValue(context: IContext?, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>) = false

    /**
     * This is an empty result for any input, including null value or context.
     */
    override fun filter(value: IFieldValue<*>?, context: IContext?, me: Entity?): Iterable<Entity> {
        return emptyList()
    }

    /**
     * This is false for every issue, so no issue is selected through this field.
     */
    override fun matchesIssue(issue: Entity?, value: IFieldValue<*>?, context: IContext?, me: Entity?): Boolean {
        return false
    }

    companion object {
        val FIELD_NAME = "VcsChange"
    }
}
