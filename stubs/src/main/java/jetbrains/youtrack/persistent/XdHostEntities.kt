// Stand-in for the issue tracker that loads the plugin (the host is not available here).
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.IssueImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User")

    var login by xdStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project")

    var shortName by xdStringProp()
    var archived by xdBooleanProp()
    var leader by xdLink0_1(XdUser)
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue")

    val idReadable: String get() = DnqUtils.getPersistentClassInstance<IssueImpl>(entity, "Issue").getId(entity)
    var isDraft by xdBooleanProp("draft")
    var project by xdLink1(XdProject)
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup")

    var name by xdStringProp()
}

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData")
}
