package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.persistent.XdUser

// Stand-in user for a VCS change whose author could not be matched to a real user
open class VcsUnresolvedUser(@field:JsonIgnore private val _xdVcsChange: XdVcsChange? = null) : User() {
    override val xdEntity: XdUser get() = super.xdEntity

    override val id: String get() = "${super.id}.${xdVcsChange.userName ?: ""}"

    open val name: String? get() = xdVcsChange.userName

    private val xdVcsChange: XdVcsChange
        get() = _xdVcsChange ?: throw RuntimeException("Can not access \"xdVcsChange\" in ${this.javaClass}")
}
